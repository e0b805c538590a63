/*
 * Pairs a settable future with a worker that yields its foreground info as a listenable Result.
 */
package foreground

import listenable.Result
import workfutures.SettableFuture

fun interface ForegroundInfoSource {
    fun getForegroundInfoAsync(): Result
}

class WorkerTask<T>(val future: SettableFuture<T>, val listenableWorker: ForegroundInfoSource)
