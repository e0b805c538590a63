/*
 * Owns a CompletableFutureState and exposes its setException, which returns false once the future
 * already holds an outcome.
 */
package holders

import executors.CompletableFutureState

// Hands the future's completion to whoever computes its value.
class FutureWrapper<T>(val value: CompletableFutureState = CompletableFutureState()) {
    fun setException(e: Throwable): Boolean = value.setException(e)
}
