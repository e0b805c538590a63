/*
 * Implements a one-shot future. setOutcome moves value from null to an outcome once through the
 * compare-and-set helper. complete then wakes threads blocked in get and hands queued listeners to
 * their executors. Writes to value and to the listener list take the object's monitor, which is
 * also the lock that get waits on.
 */
package futurestate

import listenable.Result
import workfutures.CancelledMarker
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

// The shared future: value is null until set, then the result (NULL_VALUE for null), a Thrown
// failure or a CancelledMarker.
abstract class FutureState : Result {
    @Volatile
    var value: Any? = null
    private val listeners = ArrayList<Pair<Runnable, Executor>>()

    class Thrown(val exception: Throwable)

    /**
     * A null outcome is stored as NULL_VALUE because null means unset. Only the first caller
     * succeeds; later calls return false and leave value unchanged.
     */
    protected fun setOutcome(outcome: Any?): Boolean =
        ATOMIC_HELPER.compareAndSetValue(this, null, outcome ?: NULL_VALUE).also { if (it) complete(this) }

    open fun setException(e: Throwable): Boolean = setOutcome(Thrown(e))

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean = setOutcome(CancelledMarker(mayInterruptIfRunning))

    override fun isCancelled(): Boolean = value is CancelledMarker

    override fun isDone(): Boolean = value != null

    override fun get(): Any? = get(Long.MAX_VALUE, TimeUnit.NANOSECONDS)

    override fun get(timeout: Long, unit: TimeUnit): Any? {
        // The timeout is capped at Long.MAX_VALUE / 2 ns so adding it to nanoTime cannot overflow.
        // get() with no timeout therefore waits up to about 146 years.
        val deadline = System.nanoTime() + unit.toNanos(timeout).coerceAtMost(Long.MAX_VALUE / 2)
        synchronized(this) {
            while (value == null) {
                // The loop rechecks value after every wake, since wait can return early. wait
                // takes milliseconds, so left/1,000,000 + 1 never passes 0, which would wait
                // without limit; 500 ns left becomes wait(1).
                val left = deadline - System.nanoTime()
                if (left <= 0) throw TimeoutException()
                (this as Object).wait(left / 1_000_000 + 1)
            }
        }
        // Read after the lock is released, which is sound because value never changes once set.
        return when (val v = value) {
            NULL_VALUE -> null
            is CancelledMarker -> throw CancellationException("Task was cancelled.")
            is Thrown -> throw ExecutionException(v.exception)
            else -> v
        }
    }

    override fun addListener(listener: Runnable, executor: Executor) {
        synchronized(this) {
            // A listener added before completion is queued and run later by complete. One added
            // after runs at once on its executor, outside the lock.
            if (value == null) {
                listeners.add(listener to executor)
                return
            }
        }
        executor.execute(listener)
    }

    class AtomicHelper {
        /**
         * The swap holds the same monitor that addListener checks under. A listener is therefore
         * either queued before the swap and drained by complete, or sees the value and runs
         * directly.
         */
        fun compareAndSetValue(state: FutureState, expect: Any?, update: Any?): Boolean = synchronized(state) {
            (state.value === expect).also { if (it) state.value = update }
        }
    }

    companion object {
        @JvmField
        val NULL_VALUE = Any()
        @JvmField
        val ATOMIC_HELPER = AtomicHelper()

        // Wakes the waiters and runs the listeners once the value is in place.
        @JvmStatic
        fun complete(state: FutureState) {
            // notifyAll needs the monitor. The list is copied and cleared under it, and listeners
            // then run outside it so that a slow or reentrant one does not hold the lock.
            val pending = synchronized(state) {
                (state as Object).notifyAll()
                state.listeners.toList().also { state.listeners.clear() }
            }
            for ((listener, executor) in pending) executor.execute(listener)
        }
    }
}
