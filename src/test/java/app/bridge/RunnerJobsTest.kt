package app.bridge

import android.graphics.*
import android.media.ExifInterface
import android.media.ExifInterface.*
import android.os.*
import android.print.*
import android.print.PrintJobInfo.*
import androidx.profileinstaller.ProfileInstallerInitializer
import androidx.work.impl.workers.ConstraintTrackingWorker
import audio.*
import components.*
import compress.MethodCallHandler
import constraints.Listener
import executors.ThreadConfig
import foreground.WorkerTask
import futurestate.FutureState.Thrown
import glue.ComponentContainer
import holders.FutureWrapper
import inject.ValueHolder
import io.flutter.plugin.common.*
import io.flutter.plugins.webviewflutter.JavaScriptChannel
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLooper
import outcome.Failure
import player.AudioPlayerHolder
import printer.*
import printing.PrintJobHolder
import profiles.DelayedRunnable
import scheduling.TaskScheduler
import tasks.*
import trackers.ChannelOwner
import work.*
import workfutures.*
import workid.ResultHolder
import java.io.*
import java.util.concurrent.Callable

@RunWith(RobolectricTestRunner::class)
class RunnerJobsTest {
    val app = RuntimeEnvironment.getApplication()
    val sent = ArrayList<Any?>()
    val result = object : MethodChannel.Result {
        override fun success(result: Any?) { sent += result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { sent += "$errorCode ${"$errorDetails".lines()[0]}" }
        override fun notImplemented() {}
    }

    fun go(t: Any?, k: Int, a: Any?) = TaskRunner(t, k, a).run()

    @Test
    fun components() {
        val c = ComponentContainer()
        val q = Qualifier.of(Any::class.java)
        c.getDeferred(q).whenAvailable { sent += it.get() }
        c.add(q) { 1 }
        assertEquals("provide() can be called only once.", assertThrows(IllegalStateException::class.java) { c.add(q) { 2 } }.message)
        val l = ListCollector<Any?>()
        go(l, 7, ValueHolder { 2 })
        l.get()
        go(l, 7, ValueHolder { 3 })
        assertEquals("[1] [2, 3]", "$sent ${l.values}")
    }

    @Test
    fun threadConfig() {
        val p = StrictMode.ThreadPolicy.Builder().detectAll().build()
        ThreadConfig(10, p).newThread { sent += "${Process.getThreadPriority(Process.myTid())} ${StrictMode.getThreadPolicy()}" }.apply { start(); join() }
        assertEquals("[10 $p]", "$sent")
    }

    @Test
    fun futures() {
        val d = WorkDispatcher()
        go(d, 2, ResultHolder("w"))
        assertEquals(false, d.executed[ResultHolder("w")])
        val h = WorkRequestHolder()
        val (f, g, i, info) = List(4) { SettableFuture<Any?>() }
        go(h, 3, f)
        assertNull(f.value)
        h.future.cancel(false)
        go(h, 3, f)
        assertTrue((f.value as CancelledMarker).wasInterrupted)
        val (w, e) = List(2) { FutureWrapper<Any?>() }
        go(Callable { null }, 9, w)
        go(Callable { 1 }, 9, w)
        assertNull(w.value.get())
        go(Callable { error("x") }, 9, e)
        assertEquals("x", (e.value.value as Thrown).exception.message)
        val t = WorkerTask(SettableFuture<Any>()) { info }
        go(t, 11, g)
        info.set(1)
        t.future.cancel(false)
        go(t, 11, i)
        assertEquals("1 true", "${g.get()} ${i.isCancelled}")
        val (c, u) = List(2) { ConstraintTrackingWorker() }
        u.areConstraintsUnmet = true
        go(c, 15, info)
        go(u, 15, info)
        assertTrue(c.future.get() == 1 && u.future.get() is Failure)
    }

    @Test
    fun tracker() {
        val o = ChannelOwner<Any?>(1)
        val l = Listener { sent += it }
        o.listeners += l
        o.currentState = 2
        assertEquals(0, sent.size)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(2, 2), sent + l.currentValue)
    }

    @Test
    fun tasks() {
        lateinit var n: TaskNode
        n = TaskNode(null) { sent += n.state }
        go(n, 16, TaskState({ sent += n.state }, null, null))
        assertEquals(listOf(null, n.state), sent)
        sent.clear()
        val sc = TaskScheduler()
        for ((k, a) in listOf("a" to true, "b" to null, "c" to false))
            sc.submit(TaskNode(TaskState({ sent += k }, a?.let { SettableFuture<TaskChecker<*>>().apply { set(TaskChecker<Any> { a }) } }, k)) {})
        assertEquals("[a] [] 3", "${sc.tasksByKey.keys} ${sc.pendingTasks} ${sc.activeTasks.size}")
        // earlier active ones follow, unordered
        assertEquals("[a, b, a, c, a, b]", "${sent.take(4) + sent.drop(4).sortedBy { "$it" }}")
    }

    fun poll(state: Int?, kind: Int = 4, arg: Any = booleanArrayOf(true)): String {
        val job = state?.let { PrintManager(app, object : IPrintManager.Default() {
            override fun getPrintJobInfo(id: PrintJobId?, a: Int, u: Int) = PrintJobInfo().apply { this.state = it } }, 0, 0).getPrintJob(null) }
        var r = ""
        go(PrintJobHolder(job) { _, ok, m -> r = "$ok $m " }, kind, arg)
        return r + (arg as? BooleanArray)?.get(0)
    }

    @Test
    fun printJobs() {
        val e = Exception("m")
        assertEquals(listOf("true null false", "false null false", "false Unable to print false", "false Unable to print false", "true", "true m null", "false m null"),
            listOf(STATE_COMPLETED, STATE_CANCELED, STATE_FAILED, null, STATE_QUEUED).map { poll(it) } + poll(STATE_COMPLETED, 5, e) + poll(null, 5, e))
    }

    @Test
    fun events() {
        val sink = object : EventChannel.EventSink { override fun success(event: Any?) { sent += event } }
        go(PlayerHolder(EventHandler(sink)), 12, "g")
        go(AudioPlayerHolder("p", EventHandler(sink)), 13, "p")
        go(JavaScriptChannel("c") { n, m -> sent += n + m }, 18, "m")
        go(null, 20, 1)
        assertEquals("[{value=g, event=audio.onLog}, {value=p, event=audio.onLog}, cm]", "$sent")
        assertThrows(UninitializedPropertyAccessException::class.java) { go(PlayerHolder(null), 12, "") }
    }

    fun compress(f: File, format: Int): ByteArray? {
        go(MethodCallHandler(MethodCall("", listOf(f.readBytes(), 100, 200, 90, 90, true, format, format == 0, 1)), result), 19, app)
        ShadowLooper.idleMainLooper()
        return sent.removeLast() as ByteArray?
    }

    fun size(b: ByteArray?) = BitmapFactory.decodeByteArray(b, 0, b!!.size).run { "${width}x$height" }

    @Test
    fun images() {
        val f = File(app.cacheDir, "e")
        f.outputStream().use { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // 400x200 fits 100x200 as 100x50, turned 90; with EXIF 90 it fits 200x100, turned 180
        assertEquals("50x100", size(compress(f, 1)))
        assertNull(compress(f, 2))
        ExifInterface(f.path).run { setAttribute(TAG_ORIENTATION, "6"); setAttribute(TAG_MAKE, "mk"); saveAttributes() }
        val out = compress(f, 0)
        assertEquals("200x100", size(out))
        assertEquals("mk", ExifInterface(out!!.inputStream()).getAttribute(TAG_MAKE))
    }

    @Test
    fun printer() {
        PrinterPlugin.connection = Connection({ sent += 1 }, InputStream.nullInputStream(), OutputStream.nullOutputStream())
        repeat(2) { go(PrinterPlugin(), 21, PendingResult(result)) }
        assertNull(PrinterPlugin.connection)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(1, true, "disconnection_error java.lang.NullPointerException"), sent)
    }

    @Test
    fun profile() {
        ProfileInstallerInitializer().create(app)
        val main = ShadowLooper.shadowMainLooper()
        assertTrue(main.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis() in 5000..5999)
        main.runToEndOfTasks()
        val wait = { DelayedRunnable.executor.submit {}.get() }
        wait()
        val f = File(app.filesDir, "profiled")
        assertEquals("${app.packageManager.getPackageInfo(app.packageName, 0).lastUpdateTime}", f.readText())
        f.setLastModified(1000)
        DelayedRunnable(app, 0).run()
        wait()
        assertEquals(1000, f.lastModified())
    }
}
