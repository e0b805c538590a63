/*
 * Gets a registration token by blocking until the registration task completes. It also turns
 * incoming order messages into a request that the foreground service show its overlay.
 * ReceiverHelper stores the application context in a static field, so one must be constructed
 * before handleIntent can act.
 */
package messaging

import android.content.Context
import android.content.Intent
import app.bridge.NativeBridgeHandler
import service.ForegroundService

class TokenSource(val source: platform.TokenSource) {
    fun fetch(): String {
        val task = source.register()
        // Blocks the calling thread on the task's lock until the task reports completion.
        synchronized(task.lock) { while (!task.isComplete) (task.lock as Object).wait() }
        return NativeBridgeHandler(0, source).awaitRegistrationToken(task)
    }
}

class ReceiverHelper(context: Context) {
    init { app = context.applicationContext }

    companion object {
        private var app: Context? = null

        // An order message (with an order_id) shows the new-order overlay.
        @JvmStatic
        fun handleIntent(intent: Intent) {
            // Nothing happens until a ReceiverHelper has set the context, or when the intent has
            // no order_id extra.
            val context = app?.takeIf { intent.hasExtra("order_id") } ?: return
            val overlay = Intent(context, ForegroundService::class.java).setAction("vu.iec.yummy.action.SHOW_OVERLAY")
            for (key in arrayOf("order_number", "customer_name", "total_amount", "delivery_option", "order_id"))
                // A missing extra is sent as an empty string, so the service always finds all five
                // keys.
                overlay.putExtra(key, intent.getStringExtra(key) ?: "")
            context.startService(overlay)
        }
    }
}
