package workfutures

import futurestate.FutureState
import listenable.Result
import java.util.concurrent.ExecutionException

class CancelledMarker(val wasInterrupted: Boolean)

// A future completed by set, setException or cancel, or by the future that setFuture links it to.
class SettableFuture<T> : FutureState() {
    @Volatile
    private var linked: Result? = null

    fun set(result: T): Boolean = setOutcome(result)

    fun setFuture(future: Result): Boolean {
        synchronized(this) {
            val current = value
            if (current != null) {
                // Already done: a cancel is passed on to the future, any other value leaves it alone.
                (current as? CancelledMarker)?.let { future.cancel(it.wasInterrupted) }
                return false
            }
            linked = future
        }
        future.addListener({
            if (future.isCancelled) {
                cancel(false)
            } else {
                try {
                    set(future.get() as T)
                } catch (e: ExecutionException) {
                    setException(e.cause ?: e)
                }
            }
        }, Runnable::run)
        return true
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean =
        super.cancel(mayInterruptIfRunning).also { if (it) linked?.cancel(mayInterruptIfRunning) }
}
