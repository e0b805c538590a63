// Stand-in for WorkManager's ConstraintTrackingWorker: its lock, its "constraints unmet" flag and
// the worker's result future.
package androidx.work.impl.workers

import workfutures.SettableFuture

/**
 * Unlike WorkManager's worker, this class extends no worker type and takes no context or
 * parameters.
 */
class ConstraintTrackingWorker {
    val lock = Any()
    @Volatile var areConstraintsUnmet = false
    val future = SettableFuture<Any?>()
}
