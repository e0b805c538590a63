/*
 * Supplies a concrete FutureState and a ThreadFactory. Each new thread runs a TaskRunner of kind 8
 * built from this config, which carries the priority and StrictMode policy, and the given
 * Runnable.
 */
package executors

import android.os.StrictMode
import app.bridge.TaskRunner
import futurestate.FutureState
import java.util.concurrent.ThreadFactory

class CompletableFutureState : FutureState()

// Threads that run with the given priority and StrictMode policy.
class ThreadConfig(val priority: Int, val threadPolicy: StrictMode.ThreadPolicy?) : ThreadFactory {
    override fun newThread(r: Runnable): Thread = Thread(TaskRunner(this, 8, r))
}
