/*
 * Implements several unrelated callback interfaces on one object, with the constructor's kind code
 * and untyped target choosing the behaviour: component wiring, reading a registration token, a
 * no-backup database helper factory, event-store database jobs, an HTTP upload of event batches,
 * committing input-method content, token sync scheduling, task completion and the Flutter method
 * channel for the order service. Each method casts target to the type it needs, so a handler must
 * be built with the target that matches the method that will be called, or the cast throws
 * ClassCastException. Only provide, runDatabaseTask and onComplete branch on kind; the other
 * methods ignore it. On the method channel each call becomes an Intent for ForegroundService or a
 * system settings screen, and each branch answers the result.
 */
package app.bridge

import android.app.NotificationManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.ContentInfo
import android.view.View
import android.view.inputmethod.InputConnection
import appcore.AppOptions
import checks.Preconditions
import collect.LogAccumulator
import com.google.firebase.messaging.FirebaseMessaging
import compat.ServiceStarter
import components.ComponentFactory
import components.Qualifier
import dbapi.OpenHelper
import dbapi.OpenHelperConfig
import dbapi.OpenHelperFactory
import dbimpl.NoBackupOpenHelper
import encoding.EncodingException
import events.EventContext
import glue.ComponentContainer
import glue.SummaryCursorCallback
import guard.CriticalSection
import input.InputContentInfo
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.util.ViewUtils
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledFuture
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import json.JsonEncoder
import json.JsonEncoderSettings
import logging.Logs
import metrics.EventReason
import metrics.LogDroppedSummary
import payload.EventBatch
import payload.JsonParser
import persistence.Disposable
import persistence.EventStore
import platform.InputConnectionTarget
import platform.TokenSource
import push.CompletionHolder
import push.ServiceIntents
import push.TokenTask
import registration.EventTransportFactory
import registration.TransportSettings
import service.ForegroundService
import shared.PayloadHolder
import shared.TransportLogger
import tasks.CompletionListener
import tasks.SuccessListener
import tasks.Task
import tasks.TaskContinuation
import tasks.TaskFailedException
import transport.TransportConfig
import transport.TransportRequest
import transport.TransportResponse
import viewcompat.ContentBuilderBase
import viewcompat.ContentBuilderImpl
import viewcompat.ContentCommitSupport
import vu.iec.yummy.MainActivity

// Shared callback object; [kind] selects which behaviour the multi-purpose callbacks use.
class NativeBridgeHandler(
    val kind: Int,
    val target: Any?,
) : MethodChannel.MethodCallHandler,
    ViewUtils.ViewVisitor,
    CriticalSection,
    OpenHelperFactory,
    ComponentFactory,
    TaskContinuation,
    CompletionListener,
    SuccessListener {

    /**
     * With kind 7 the target itself is the component. Any other kind builds an
     * EventTransportFactory from the container's Context, the AppOptions project id, a deferred
     * TransportSettings, a TransportLogger provider and an Executor looked up by target, so target
     * must then be a Qualifier.
     */
    override fun provide(container: ComponentContainer): Any? = when (kind) {
        7 -> target
        else -> EventTransportFactory(
            container.get(Context::class.java) as Context,
            (container.get(AppOptions::class.java) as AppOptions).projectId(),
            container.getDeferred(Qualifier.of(TransportSettings::class.java)),
            container.getProvider(TransportLogger::class.java),
            container.getByQualifier(target as Qualifier) as Executor,
        )
    }

    /**
     * Preconditions.checkState is given isComplete, so this method expects a task that has already
     * finished and does not wait for one.
     */
    @Throws(IOException::class)
    override fun awaitRegistrationToken(task: Task): String {
        // The cast fails with ClassCastException if the handler was built with a target that is
        // not a TokenSource.
        target as TokenSource
        // Cancel state, exception and result are all read under task.lock, so the three values
        // come from the same moment.
        val result = synchronized(task.lock) {
            Preconditions.checkState("Task is not yet complete", task.isComplete)
            if (task.isCanceled) {
                throw CancellationException("Task is already canceled.")
            }
            val exception = task.exception
            // An IOException from the task is rethrown unchanged so callers see the service error.
            // Any other failure is wrapped in TaskFailedException.
            if (exception is IOException) {
                throw exception
            }
            if (exception != null) {
                throw TaskFailedException(exception)
            }
            task.result
        }
        // A null result, or a result that is not a Bundle, ends as SERVICE_NOT_AVAILABLE just like
        // an unreachable service.
        val response = result as Bundle? ?: throw IOException("SERVICE_NOT_AVAILABLE")
        // Keys are tried in order: registration_id, then unregistered, then error. Example: a
        // Bundle with only error=RST throws INSTANCE_ID_RESET, one with error="X" throws
        // IOException("X"), and one with none of the three keys is logged and reported as
        // SERVICE_NOT_AVAILABLE.
        return response.getString("registration_id")
            ?: response.getString("unregistered")
            ?: when (val errorMsg = response.getString("error")) {
                "RST" -> throw IOException("INSTANCE_ID_RESET")
                null -> {
                    // The new Throwable is passed only so that the log line carries a stack trace
                    // along with the unexpected Bundle.
                    Log.w("FirebaseMessaging", "Unexpected response: $response", Throwable())
                    throw IOException("SERVICE_NOT_AVAILABLE")
                }
                else -> throw IOException(errorMsg)
            }
    }

    /**
     * Returns a NoBackupOpenHelper built from the configured name and callback. A null or empty
     * name is rejected with IllegalArgumentException, whose message names the no-backup directory.
     */
    override fun createOpenHelper(configuration: OpenHelperConfig): OpenHelper {
        val context = target as Context
        val callback = configuration.callback
        val name = configuration.name
        if (name != null && name.isNotEmpty()) {
            return NoBackupOpenHelper(context, name, callback, true, true)
        }
        else {
            throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.")
        }
    }

    /**
     * Kinds 0 to 2 each run in their own transaction. setTransactionSuccessful runs only after
     * every statement succeeds, so an exception rolls the work back, and endTransaction in finally
     * closes the transaction in both cases. The results are the summary for 0, the deleted row
     * count for 1 and null otherwise.
     */
    override fun runDatabaseTask(): Any? = when (kind) {
        // Reads the dropped-event counts into a summary.
        0 -> {
            val store = target as EventStore
            // The accumulator starts empty with an empty namespace. It is handed to
            // SummaryCursorCallback together with droppedSummaries and the store.
            val accumulator = LogAccumulator(0).apply {
                window = null; sources = ArrayList(); global = null; namespace = ""
            }
            val droppedSummaries = HashMap<Any, Any>()
            val database = store.database()
            database.beginTransaction()
            try {
                // readSummary consumes the cursor over all rows of log_event_dropped through the
                // callback. Its result is cast to LogDroppedSummary and becomes the task result.
                val summary = EventStore.readSummary(
                    database.rawQuery(
                        "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                        emptyArray<String>()
                    ),
                    SummaryCursorCallback(store, droppedSummaries, accumulator, 3)
                ) as LogDroppedSummary
                database.setTransactionSuccessful()
                summary
            } finally {
                database.endTransaction()
            }
        }
        // Records and deletes the events older than the retention cutoff.
        1 -> {
            val store = target as EventStore
            // Example: with now at 1,000,000 ms and retentionMs at 600,000 the cutoff is 400,000,
            // so only events stamped below 400,000 are counted and deleted.
            val cutoff = store.clock.now() - store.config.retentionMs
            val database = store.database()
            database.beginTransaction()
            try {
                val cutoffArgs = arrayOf(cutoff.toString())
                // Counting per transport_name before the delete lets each group be recorded as
                // MESSAGE_TOO_OLD. The count and the delete use the same cutoffArgs and run inside
                // one transaction.
                database.rawQuery(
                    "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                    cutoffArgs
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        val count = cursor.getInt(0)
                        val transportName = cursor.getString(1)
                        store.recordDropped(count, EventReason.MESSAGE_TOO_OLD, transportName)
                    }
                }
                // The number of rows removed from events becomes the task's result.
                val deletedRows = database.delete("events", "timestamp_ms < ?", cutoffArgs)
                database.setTransactionSuccessful()
                deletedRows
            } finally {
                database.endTransaction()
            }
        }
        // Clears the dropped-event counts and stores the upload time.
        2 -> {
            // Here target is a StoreHolder whose store field holds the EventStore, not the store
            // itself.
            val store = (target as StoreHolder).store as EventStore
            val database = store.database()
            database.beginTransaction()
            try {
                // Both statements share one transaction, so the counts are cleared and the upload
                // time is set together or not at all. The time comes from the store's clock and is
                // written into the SQL text.
                database.compileStatement("DELETE FROM log_event_dropped").execute()
                database.compileStatement(
                    "UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.now()
                ).execute()
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
            null
        }
        else -> {
            // Any other kind opens no transaction. It replays each event returned by runQuery
            // through the dispatcher's sender, passing 1 and false as the other arguments.
            val dispatcher = target as EventDispatcher
            val persistedEvents = (dispatcher.store as EventStore).runQuery(Disposable(0)) as Iterable<EventContext>
            for (persisted in persistedEvents) {
                dispatcher.sender.send(persisted, 1, false)
            }
            null
        }
    }

    // Posts the gzipped JSON batch and reads the requested wait time from the reply.
    @Throws(IOException::class)
    fun sendRequest(request: Any?): TransportResponse {
        // request supplies url, apiKey and batch. target supplies readTimeout and the encoder
        // settings.
        request as TransportRequest
        target as TransportConfig
        val tagString = Logs.tag("CctTransportBackend")
        if (Log.isLoggable(tagString, Log.INFO)) {
            Log.i(tagString, String.format("Making request to: %s", request.url))
        }
        val urlConnection = request.url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30 seconds, while the read timeout comes from the
        // config.
        urlConnection.connectTimeout = 30000
        urlConnection.readTimeout = target.readTimeout
        urlConnection.doOutput = true
        // Redirects are not followed, so a 301, 302 or 307 reaches the status check below and is
        // returned with its Location.
        urlConnection.instanceFollowRedirects = false
        urlConnection.requestMethod = "POST"
        urlConnection.setRequestProperty("User-Agent", "datatransport/3.1.8 android/")
        // These headers declare a gzip JSON body and ask for a gzip reply, which matches the
        // streams built below.
        urlConnection.setRequestProperty("Content-Encoding", "gzip")
        urlConnection.setRequestProperty("Content-Type", "application/json")
        urlConnection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.apiKey
        // The API key header is sent only when the request carries a key.
        if (apiKey != null) {
            urlConnection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            val os: OutputStream = urlConnection.outputStream
            // The writer is flushed inside so that buffered JSON reaches the gzip stream first.
            // Closing the GZIP stream then writes its trailer before the outer stream closes.
            os.use {
                GZIPOutputStream(os).use { gzipOs ->
                    val buffWriter = BufferedWriter(OutputStreamWriter(gzipOs))
                    val settings = (target.encoding as PayloadHolder).payload as JsonEncoderSettings
                    val jsonEncoder = JsonEncoder(
                        buffWriter, settings.objectEncoders, settings.valueEncoders, settings.fallbackEncoder, settings.ignoreNullValues
                    )
                    jsonEncoder.encode(request.batch as EventBatch)
                    jsonEncoder.finish()
                    jsonEncoder.writer.flush()
                }
            }
        } catch (e: ConnectException) {
            // Failures while opening or writing are turned into a response instead of being
            // thrown: connection and host errors give 500, and encoding or other IO errors give
            // 400, each with no redirect and a wait of 0. ConnectException and
            // UnknownHostException are caught before the general IOException, which is why they
            // get 500.
            Logs.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return TransportResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            Logs.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return TransportResponse(500, null, 0L)
        } catch (e: EncodingException) {
            Logs.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return TransportResponse(400, null, 0L)
        } catch (e: IOException) {
            Logs.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return TransportResponse(400, null, 0L)
        }
        // Reading responseCode waits for the reply. An IOException thrown here is not caught and
        // propagates, as the signature declares.
        val responseCode = urlConnection.responseCode
        if (Log.isLoggable(tagString, Log.INFO)) {
            Log.i(tagString, String.format("Status Code: %d", responseCode))
        }
        Logs.format(
            "CctTransportBackend", "Content-Type: %s", urlConnection.getHeaderField("Content-Type")
        )
        Logs.format(
            "CctTransportBackend", "Content-Encoding: %s", urlConnection.getHeaderField("Content-Encoding")
        )
        // For 301, 302 or 307 the Location header is parsed with URL and returned with a wait of
        // 0. URL throws MalformedURLException if the header is missing or invalid.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            val location = urlConnection.getHeaderField("Location")
            return TransportResponse(responseCode, URL(location), 0L)
        }
        // Any other code that is not 200, such as 404 or 503, is returned as it is, without
        // reading a body.
        if (responseCode != 200) {
            return TransportResponse(responseCode, null, 0L)
        }
        val inputStream: InputStream = urlConnection.inputStream
        return inputStream.use {
            // The body is unzipped only when the reply's Content-Encoding is gzip. Otherwise the
            // raw stream is parsed.
            val processedInputStream: InputStream =
                if ("gzip" == urlConnection.getHeaderField("Content-Encoding")) {
                    GZIPInputStream(inputStream)
                } else {
                    inputStream
                }
            processedInputStream.use {
                val bufferedReader = BufferedReader(
                    InputStreamReader(processedInputStream)
                )
                // Only nextRequestWaitMillis is taken from the parsed JSON, and it becomes the
                // response's wait time.
                val nextBackoffMs = JsonParser.parse(bufferedReader).nextRequestWaitMillis
                TransportResponse(responseCode, null, nextBackoffMs)
            }
        }
    }

    /**
     * Builds a content payload from the InputContentInfo in holder and passes it to the target,
     * which must be an InputConnectionTarget. Returns true only when receiveContent returns null.
     */
    fun commitContent(holder: PayloadHolder, flags: Int, opts: Bundle?): Boolean {
        // opts may be replaced below, so it is copied into a local var that shadows the parameter.
        var opts = opts
        // On API 25 and up, the read-permission flag asks for a read permission first. If that
        // request throws, nothing is committed and the result is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 &&
            (flags and InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                (holder.payload as InputContentInfo).requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            val unwrapped = (holder.payload as InputContentInfo).unwrap() as Parcelable?
            opts = if (opts == null) {
                Bundle()
            } else {
                Bundle(opts)
            }
            // The unwrapped info is stored under this key among the extras.
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", unwrapped)
        }
        val inputContentInfo = holder.payload as InputContentInfo
        // The clip holds a single item, the content URI, with the description taken from the
        // content info.
        val clipData = ClipData(
            inputContentInfo.description,
            ClipData.Item(inputContentInfo.contentUri)
        )
        // API 31 and up uses PayloadHolder as the builder, and older versions use
        // ContentBuilderImpl. Both are given the input-method source.
        val builder: ContentBuilderBase = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PayloadHolder(clipData, ContentInfo.SOURCE_INPUT_METHOD)
        } else {
            ContentBuilderImpl().apply {
                clip = clipData
                source = ContentInfo.SOURCE_INPUT_METHOD
            }
        }
        // The link URI and extras are set the same way on either builder. The extras may still be
        // null below API 25, when the flag is absent or when the caller passed null.
        builder.setLinkUri(inputContentInfo.linkUri)
        builder.setExtras(opts)
        val contentSpec = builder.build()

        if (ContentCommitSupport.receiveContent(target as InputConnectionTarget, contentSpec) == null) {
            return true
        } else {
            return false
        }
    }

    override fun syncTokenIfNeeded(result: Any?) {
        val messaging = target as FirebaseMessaging
        val tokenTask = result as TokenTask
        // Syncing is considered only when auto-init is enabled and an item is pending. The
        // syncing flag is read under the task's lock, and a sync is scheduled with no delay.
        if (messaging.autoInit.isEnabled() && tokenTask.pending.peek() != null) {
            val syncing = synchronized(tokenTask) {
                tokenTask.syncing
            }
            // If a sync is already running nothing is scheduled, so repeated calls do not add
            // extra syncs.
            if (!syncing) {
                tokenTask.scheduleSync(0L)
            }
        }
    }

    /**
     * Kind 13 passes the target Intent to ServiceIntents.handle, kind 14 completes the holder's
     * completer with null, and every other kind cancels the target ScheduledFuture without
     * interrupting it. The finished task itself is not inspected.
     */
    override fun onComplete(task: Task) {
        when (kind) {
            13 -> ServiceIntents.handle(target as Intent)
            14 -> (target as CompletionHolder).completer.complete(null)
            else -> (target as ScheduledFuture<*>).cancel(false)
        }
    }

    // Handles the calls that the Flutter side sends over the method channel.
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val serviceIntent: Intent
        // A call with a null method name is answered as not implemented before target is cast.
        if (call.method == null) {
            result.notImplemented()
            return
        }
        // From here on, target is the activity that starts the service and the settings screens.
        target as MainActivity

        when (call.method) {
            "startOrderListening" -> {
                // Missing arguments become empty strings instead of null, so the service receives
                // all four extras.
                val shopId = call.argument<String>("shopId") ?: ""
                val supabaseUrl = call.argument<String>("supabaseUrl") ?: ""
                val anonKey = call.argument<String>("anonKey") ?: ""
                val jwtToken = call.argument<String>("jwtToken") ?: ""
                serviceIntent = Intent(target, ForegroundService::class.java).apply {
                    action = "vu.iec.yummy.action.START_FOREGROUND"
                    putExtra("shop_id", shopId)
                    putExtra("supabase_url", supabaseUrl)
                    putExtra("anon_key", anonKey)
                    putExtra("jwt_token", jwtToken)
                }
                // From API 26, background service starts are limited, so
                // ServiceStarter.startForeground is used. Older releases use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ServiceStarter.startForeground(target, serviceIntent)
                else
                    target.startService(serviceIntent)
                result.success(true)
            }
            "updateJwtToken" -> {
                // Only the token extra is sent. This action and the remaining service actions use
                // plain startService on every API level.
                val jwtToken = call.argument<String>("jwtToken") ?: ""
                serviceIntent = Intent(target, ForegroundService::class.java).apply {
                    action = "vu.iec.yummy.action.UPDATE_TOKEN"
                    putExtra("jwt_token", jwtToken)
                }
                target.startService(serviceIntent)
                result.success(true)
            }
            "showNewOrderOverlay" -> {
                // All five order fields default to empty strings and are sent as string extras,
                // the amount included.
                val orderNumber = call.argument<String>("orderNumber") ?: ""
                val customerName = call.argument<String>("customerName") ?: ""
                val totalAmount = call.argument<String>("totalAmount") ?: ""
                val deliveryOption = call.argument<String>("deliveryOption") ?: ""
                val orderId = call.argument<String>("orderId") ?: ""
                serviceIntent = Intent(target, ForegroundService::class.java).apply {
                    action = "vu.iec.yummy.action.SHOW_OVERLAY"
                    putExtra("order_number", orderNumber)
                    putExtra("customer_name", customerName)
                    putExtra("total_amount", totalAmount)
                    putExtra("delivery_option", deliveryOption)
                    putExtra("order_id", orderId)
                }
                target.startService(serviceIntent)
                result.success(true)
            }
            "stopOrderListening" -> {
                // Stopping is sent to the service as the STOP_FOREGROUND action, with no extras.
                serviceIntent = Intent(target, ForegroundService::class.java).apply {
                    action = "vu.iec.yummy.action.STOP_FOREGROUND"
                }
                target.startService(serviceIntent)
                result.success(true)
            }
            "canUseFullScreenIntent" -> {
                // NotificationManager.canUseFullScreenIntent exists only from API 34, so older
                // releases report true.
                val canUse: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    val nsMgr = target.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    nsMgr.canUseFullScreenIntent()
                } else true
                result.success(canUse)
            }
            "requestFullScreenIntentPermission" -> {
                // API 34 and up opens the full-screen intent settings for this package, and older
                // releases open its notification settings. If starting either screen throws, the
                // app details screen opens instead. The result is true once a screen starts,
                // whether or not the permission is granted.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        val flagIntent = android.content.Intent(
                            android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            android.net.Uri.parse("package:" + target.packageName)
                        )
                        target.startActivity(flagIntent)
                    } else {
                        val settingsIntent = android.content.Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        settingsIntent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, target.packageName)
                        target.startActivity(settingsIntent)
                    }
                } catch (e: Exception) {
                    val fallback = android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    fallback.data = android.net.Uri.parse("package:" + target.packageName)
                    target.startActivity(fallback)
                }
                result.success(true)
            }
            "canDrawOverApps" -> {
                // canDrawOverlays reports whether this app currently holds the overlay permission.
                val canDraw = android.provider.Settings.canDrawOverlays(target)
                result.success(canDraw)
            }
            "requestDrawOverApps" -> {
                // Opens the overlay permission screen for this package and falls back to the app
                // details screen if it cannot be started. The result is true whatever the user
                // then chooses.
                try {
                    val intent = android.content.Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, android.net.Uri.parse("package:" + target.packageName))
                    target.startActivity(intent)
                } catch (e: Exception) {
                    val fallback = android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    fallback.data = android.net.Uri.parse("package:" + target.packageName)
                    target.startActivity(fallback)
                }
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Target must be an array of classes, which is passed to ViewUtils.isViewOfType along with the
     * view.
     */
    override fun run(view: View): Boolean =
        ViewUtils.isViewOfType(target as Array<Class<*>>, view)
}
