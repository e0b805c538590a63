/*
 * Starts a service as a foreground service, and that service must then call startForeground
 * itself.
 */
package compat

import android.content.Context
import android.content.Intent

object ServiceStarter {
    @JvmStatic
    fun startForeground(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}
