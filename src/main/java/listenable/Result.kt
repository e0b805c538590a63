/*
 * Extends Future with a hook whose Runnable runs on the given executor once the future completes.
 */
package listenable

import java.util.concurrent.Executor
import java.util.concurrent.Future

// A future whose completion can be listened to.
interface Result : Future<Any?> {
    fun addListener(listener: Runnable, executor: Executor)
}
