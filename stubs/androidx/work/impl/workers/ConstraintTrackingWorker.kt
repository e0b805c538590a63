// Stand-in for WorkManager's (shrunk) ConstraintTrackingWorker: lock k, "constraints unmet"
// flag l and the worker's result future m.
package androidx.work.impl.workers

import workfutures.SettableFuture

class ConstraintTrackingWorker {
    val k = Any()
    @Volatile var l = false
    val m = SettableFuture<Any?>()
}
