/*
 * Runs as a foreground service whose background thread polls a REST endpoint for one shop's orders
 * every interval milliseconds. Each unseen order gets a high-importance notification and, when
 * overlay permission is granted, a tappable banner. Intent actions drive it. START_FOREGROUND
 * stores the endpoint, keys and token and starts a fresh poller. UPDATE_TOKEN swaps the bearer
 * token. SHOW_OVERLAY shows one order taken from the intent's extras. STOP_FOREGROUND tears
 * everything down.
 */
package service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.TextView
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import vu.iec.yummy.MainActivity

// Polls for the shop's new orders, shows each one (API 26 and up).
class ForegroundService : Service() {
    private var url = ""
    private var anonKey = ""
    /**
     * Volatile because UPDATE_TOKEN writes it on the main thread while the poller reads it.
     */
    @Volatile private var jwt = ""
    /**
     * Ids already announced, touched only by poll. The set is never cleared, so a restarted poller
     * still skips rows seen before.
     */
    private val seen = HashSet<String>()
    private var poller: Thread? = null
    private var overlay: TextView? = null
    /**
     * Notification ids come from ++shown, so orders get 2, 3 and so on and never take id 1, which
     * the ongoing foreground notification uses.
     */
    private var shown = 1
    private val nm get() = getSystemService(NotificationManager::class.java)!!
    private val wm get() = getSystemService(WindowManager::class.java)!!

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra reads as an empty string.
        val extra = { key: String -> intent?.getStringExtra(key) ?: "" }
        when (intent?.action) {
            "vu.iec.yummy.action.START_FOREGROUND" -> {
                // The query asks for orders whose shop_id equals the given id.
                url = extra("supabase_url") + "/rest/v1/orders?shop_id=eq." + extra("shop_id")
                anonKey = extra("anon_key")
                jwt = extra("jwt_token")
                // startForeground runs first so the service is in the foreground before any
                // network work starts.
                startForeground(1, note("Listening", NotificationManager.IMPORTANCE_LOW).setContentTitle("Yummy")
                    .setContentText("Listening for new orders").setOngoing(true).build())
                // Any earlier poller is interrupted before the new thread replaces it.
                poller?.interrupt()
                poller = thread {
                    runCatching { // until interrupted
                        // The sleep sits outside the inner runCatching. An InterruptedException
                        // from it reaches the outer one and ends the thread, while failures of
                        // poll itself are only logged.
                        while (true) runCatching(::poll).onFailure { Log.w("ForegroundService", "$it") }.also { Thread.sleep(interval) }
                    }
                }
            }
            "vu.iec.yummy.action.UPDATE_TOKEN" -> jwt = extra("jwt_token")
            "vu.iec.yummy.action.SHOW_OVERLAY" -> show(extra, "order_id")
            "vu.iec.yummy.action.STOP_FOREGROUND" -> {
                poller?.interrupt()
                removeOverlay()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed. That restart
        // delivers a null intent, which matches no action.
        return START_STICKY
    }

    // Shows each row with a new id, on the main thread.
    private fun poll() {
        // Each poll opens a new connection with the anon key and the current token. HTTP, I/O and
        // JSON errors propagate to the loop, which logs them.
        val connection = URL(url).openConnection() // an HttpURLConnection
        connection.setRequestProperty("apikey", anonKey)
        connection.setRequestProperty("Authorization", "Bearer $jwt")
        val rows = JSONArray(connection.inputStream.bufferedReader().use { it.readText() })
        for (i in 0 until rows.length()) {
            // optString returns an empty string for a missing key, so absent fields show as empty
            // text.
            val field: (String) -> String = rows.getJSONObject(i)::optString
            // seen.add returns false for a known id, so each row is announced once. show is posted
            // to the main looper because it touches views.
            if (seen.add(field("id"))) Handler(Looper.getMainLooper()).post { show(field, "id") }
        }
    }

    private fun note(channel: String, importance: Int): Notification.Builder {
        // Creating a channel that already exists only updates its name and description, so this is
        // done for each notification.
        nm.createNotificationChannel(NotificationChannel(channel, channel, importance))
        return Notification.Builder(this, channel).setSmallIcon(android.R.drawable.ic_dialog_info)
    }

    private fun show(value: (String) -> String, idKey: String) {
        val title = "New order #" + value("order_number")
        val text = value("customer_name") + ", " + value("total_amount") + ", " + value("delivery_option")
        // Tapping opens MainActivity with the order's id. The key is "id" for polled rows and
        // "order_id" for SHOW_OVERLAY intents.
        val open = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("order_id", value(idKey))
        // All orders use request code 0, so FLAG_UPDATE_CURRENT refreshes the extras of one shared
        // PendingIntent.
        val tap = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        nm.notify(++shown, note("New orders", NotificationManager.IMPORTANCE_HIGH).setContentTitle(title)
            .setContentText(text).setContentIntent(tap).setFullScreenIntent(tap, true).setAutoCancel(true).build())
        // Without overlay permission, only the notification is shown.
        if (!Settings.canDrawOverlays(this)) return
        // Any older banner is removed first, so at most one is on screen.
        removeOverlay()
        overlay = TextView(this).apply {
            this.text = "$title\n$text"
            setBackgroundColor(Color.WHITE)
            setOnClickListener { startActivity(open); removeOverlay() }
        }
        // The banner spans the width and wraps its text. FLAG_NOT_FOCUSABLE lets key input and
        // focus pass to whatever is beneath it.
        wm.addView(overlay, WindowManager.LayoutParams(MATCH_PARENT, WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT))
    }

    private fun removeOverlay() {
        // Clearing overlay after removal keeps a later call from removing the same view twice.
        overlay?.let(wm::removeView)
        overlay = null
    }

    companion object {
        /**
         * Poll period in milliseconds, read before each sleep, so a change applies from the next
         * wait.
         */
        var interval = 3000L
    }
}
