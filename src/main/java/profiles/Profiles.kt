/*
 * Offers an async Handler factory and a Runnable that records the app's last update time in a file
 * named profiled. The write happens on one shared background thread.
 */
package profiles

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.Executors

object HandlerCompat {
    /**
     * Messages on an async Handler are not held back by synchronization barriers.
     */
    @JvmStatic
    fun createAsync(looper: Looper): Handler = Handler.createAsync(looper)
}

class DelayedRunnable(val context: Context, val kind: Int) : Runnable {
    // The deferred profile write, off the main thread.
    override fun run() {
        executor.execute {
            val time = "${context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime}"
            val file = File(context.filesDir, "profiled")
            // The file is rewritten only when it is missing or holds another time, so later runs
            // after the same install do not write.
            if (!file.exists() || file.readText() != time) file.writeText(time)
        }
    }

    companion object {
        /**
         * A single thread serves all instances, so writes run in order and never overlap.
         */
        val executor = Executors.newSingleThreadExecutor()
    }
}
