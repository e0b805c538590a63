package app.bridge

import android.app.job.*
import android.content.Context
import android.os.Looper
import appcore.AppOptions
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.sun.net.httpserver.HttpServer
import components.Qualifier
import dbapi.*
import events.EventContext
import glue.ComponentContainer
import java.io.*
import java.net.*
import java.util.concurrent.Executor
import java.util.zip.*
import json.JsonEncoderSettings
import metrics.*
import metrics.EventReason.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import payload.EventBatch
import persistence.*
import registration.*
import shared.*
import transport.*

@RunWith(RobolectricTestRunner::class)
class StoreAndUploadTest {
    val ctx = RuntimeEnvironment.getApplication()
    var now = 1000L
    val store = EventStore(ctx, { now }, StoreConfig(600_000))

    @After
    fun close() {
        store.helper.close()
        server.stop(0)
    }

    fun add(vararg events: Pair<String, Long>) = events.forEach {
        store.database().execSQL("INSERT INTO events VALUES(null, ?, ?, x'01')", arrayOf<Any>(it.first, it.second))
    }

    fun summary() = NativeBridgeHandler(0, store).runDatabaseTask() as LogDroppedSummary

    @Test
    fun createOpenHelper() {
        assertEquals(File(ctx.noBackupFilesDir, "events.db").path, store.database().path)
        for (name in listOf(null, "")) assertThrows(IllegalArgumentException::class.java) {
            NativeBridgeHandler(0, ctx).createOpenHelper(OpenHelperConfig(name, store.schema))
        }
    }

    @Test
    fun kind0Summary() {
        store.recordDropped(2, MESSAGE_TOO_OLD, "a")
        store.recordDropped(3, CACHE_FULL, "a")
        store.recordDropped(1, MESSAGE_TOO_OLD, "b")
        now = 5000
        val sources = listOf("a" to listOf(MESSAGE_TOO_OLD to 2L, CACHE_FULL to 3L), "b" to listOf(MESSAGE_TOO_OLD to 1L))
        assertEquals(LogDroppedSummary(TimeWindow(1000, 5000), sources, File(store.database().path).length(), "vu.iec.yummy"), summary())
    }

    @Test
    fun kind1PurgesBeforeCutoff() {
        store.recordDropped(2, MESSAGE_TOO_OLD, "a")
        add("a" to 399_999, "a" to 10, "b" to 399_999, "a" to 400_000)
        now = 1_000_000
        assertEquals(3, NativeBridgeHandler(1, store).runDatabaseTask())
        assertEquals(listOf("a" to listOf(MESSAGE_TOO_OLD to 4L), "b" to listOf(MESSAGE_TOO_OLD to 1L)), summary().sources)
        assertEquals(listOf(400_000L), Disposable(0).run(store.database()).map { it.timestampMs })
    }

    @Test
    fun kind2ClearsCounts() {
        store.recordDropped(2, CACHE_FULL, "a")
        now = 777
        NativeBridgeHandler(2, StoreHolder(store)).runDatabaseTask()
        assertEquals(TimeWindow(777, 777) to listOf<Any>(), summary().run { window to sources })
    }

    @Test
    fun otherKindSchedulesUploads() {
        add("a" to 300, "b" to 100, "c" to 200)
        NativeBridgeHandler(9, EventDispatcher(store, UploadScheduler(ctx))).runDatabaseTask()
        val jobs = ctx.getSystemService(JobScheduler::class.java)!!.allPendingJobs
        assertEquals(listOf("2 1 false", "3 1 false", "1 1 false"), jobs.map { it.extras.run { "${getLong("eventId")} ${getInt("attempt")} ${getBoolean("force")}" } })
        assertEquals(JobInfoSchedulerService::class.java.name, jobs[0].service.className)
    }

    @Test
    fun jobServiceFinishesJob() {
        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        assertTrue(service.onStartJob(JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null)))
        assertFalse(shadowOf(service).isJobFinished)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(service).isJobFinished && !shadowOf(service).isRescheduleNeeded)
    }

    val seen = ArrayList<String>()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            val h = x.requestHeaders
            seen.add("${h["Content-Encoding"]} ${h["Content-Type"]} ${h["X-Goog-Api-Key"]} " + GZIPInputStream(x.requestBody).reader().readText())
            val path = x.requestURI.path
            var reply = """{"nextRequestWaitMillis":10}""".toByteArray()
            if (path == "/gz") {
                x.responseHeaders.add("Content-Encoding", "gzip")
                reply = ByteArrayOutputStream().also { GZIPOutputStream(it).use { it.write("""{"a":1,"nextRequestWaitMillis":"20"}""".toByteArray()) } }.toByteArray()
            }
            x.responseHeaders.add("Location", "http://a.test/")
            x.sendResponseHeaders(path.drop(1).toIntOrNull() ?: 200, reply.size.toLong())
            x.responseBody.use { it.write(reply) }
        }
        start()
    }

    fun send(path: String = "", key: String? = null, batch: List<Any> = listOf(EventContext(1, "a", 5, byteArrayOf(1)), EventContext(2, "b", 6, byteArrayOf(2, 3))), port: Int = server.address.port) =
        NativeBridgeHandler(0, TransportConfig(5000, PayloadHolder(JsonEncoderSettings.EVENT_BATCH, 0)))
            .sendRequest(TransportRequest(URL("http://127.0.0.1:$port/$path"), key, EventBatch(batch as List<EventContext>)))

    @Test
    fun sendsGzippedJsonBatch() {
        assertEquals(TransportResponse(200, null, 10), send(key = "k"))
        assertEquals(TransportResponse(200, null, 10), send())
        val json = """{"events":[{"id":1,"transportName":"a","timestampMs":5,"payload":"AQ=="},""" +
            """{"id":2,"transportName":"b","timestampMs":6,"payload":"AgM="}]}"""
        assertEquals(listOf("[gzip] [application/json] [k] $json", "[gzip] [application/json] null $json"), seen)
    }

    @Test
    fun replyBranches() {
        assertEquals(TransportResponse(200, null, 20), send("gz"))
        assertEquals(TransportResponse(302, URL("http://a.test/"), 0), send("302"))
        assertEquals(TransportResponse(500, null, 0), send("500"))
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertEquals(TransportResponse(500, null, 0), send(port = closed))
        assertEquals(TransportResponse(400, null, 0), send(batch = listOf(Thread())))
    }

    @Test
    fun provideFactory() {
        val c = ComponentContainer()
        val bg = Qualifier("bg", Executor::class.java)
        val logger = TransportLogger()
        val executor = Executor { }
        fun add(q: Qualifier, v: Any) = c.add(q, NativeBridgeHandler(7, v))
        add(Qualifier.of(Context::class.java), ctx)
        add(Qualifier.of(AppOptions::class.java), AppOptions("p1"))
        add(Qualifier.of(TransportLogger::class.java), logger)
        add(bg, executor)
        val f = NativeBridgeHandler(8, bg).provide(c) as EventTransportFactory
        assertEquals(listOf(ctx, "p1", logger, executor, null), listOf(f.context, f.projectId, f.logger!!.get(), f.executor, f.settings.get()))
        val settings = TransportSettings()
        add(Qualifier.of(TransportSettings::class.java), settings)
        assertSame(settings, f.settings.get())
    }
}
