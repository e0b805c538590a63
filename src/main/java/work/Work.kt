package work

import workfutures.SettableFuture
import workid.ResultHolder

// Records, per work id, whether the work that ran needs to be rescheduled.
class WorkDispatcher {
    val executed = HashMap<ResultHolder, Boolean>()

    fun onExecuted(id: ResultHolder, needsReschedule: Boolean) {
        synchronized(executed) { executed[id] = needsReschedule }
    }
}

class WorkRequestHolder {
    val future = SettableFuture<Any?>()
}
