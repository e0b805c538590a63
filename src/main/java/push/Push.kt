/*
 * Batches pending tokens for a delayed sync on the main looper. It also starts services under a
 * partial wake lock that is released when the same intent is handled. Intent does not override
 * equals, so the lock map is keyed by identity and handle needs the very object that was started.
 */
package push

import android.content.*
import android.os.*
import java.util.ArrayDeque
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

class TokenTask(private val onSync: (List<String>) -> Unit) {
    val pending = ArrayDeque<String>()
    var syncing = false

    fun scheduleSync(delayMs: Long) {
        // Each call posts its own delayed sync. syncing is set on the call and cleared after the
        // sync runs.
        synchronized(this) { syncing = true }
        Handler(Looper.getMainLooper()).postDelayed({
            // The queue is copied and cleared under the lock and onSync runs outside it, so
            // entries added meanwhile wait for the next sync.
            onSync(synchronized(this) { pending.toList().also { pending.clear() } })
            synchronized(this) { syncing = false }
        }, delayMs)
    }
}

object ServiceIntents {
    private val locks = ConcurrentHashMap<Intent, PowerManager.WakeLock>()

    // Starts the service, holding a wake lock until handle(intent).
    @JvmStatic
    fun startWakefulService(context: Context, intent: Intent) = context.startService(intent).also {
        // The lock expires after 60,000 ms even if handle is never called.
        locks[intent] = context.getSystemService(PowerManager::class.java)!!.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "yummy:wake").apply { acquire(60_000) }
    }

    @JvmStatic
    fun handle(intent: Intent) {
        // isHeld is checked first because releasing a lock that has already expired throws.
        locks.remove(intent)?.takeIf { it.isHeld }?.release()
    }
}

class CompletionHolder(val completer: CompletableFuture<Any?> = CompletableFuture())
