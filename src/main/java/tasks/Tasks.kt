package tasks

import java.io.IOException
import workfutures.SettableFuture

fun interface CompletionListener {
    fun onComplete(task: Task)
}

fun interface SuccessListener {
    fun syncTokenIfNeeded(result: Any?)
}

fun interface TaskContinuation {
    @Throws(IOException::class)
    fun awaitRegistrationToken(task: Task): String
}

class TaskFailedException(cause: Throwable) : RuntimeException(cause)

// A result that arrives once: with a value, an exception or a cancel; listeners run then.
class Task {
    val lock = Any()
    var isComplete = false
        private set
    var isCanceled = false
        private set
    var exception: Exception? = null
        private set
    var result: Any? = null
        private set
    private val completionListeners = ArrayList<CompletionListener>()
    private val successListeners = ArrayList<SuccessListener>()

    fun setResult(value: Any?) = finish { result = value }

    fun setException(e: Exception) = finish { exception = e }

    fun cancel() = finish { isCanceled = true }

    // A listener added before completion waits for it; one added after runs at once.
    fun addOnCompleteListener(listener: CompletionListener): Task = apply {
        val queued = synchronized(lock) { !isComplete && completionListeners.add(listener) }
        if (!queued) listener.onComplete(this)
    }

    fun addOnSuccessListener(listener: SuccessListener): Task = apply {
        val queued = synchronized(lock) { !isComplete && successListeners.add(listener) }
        if (!queued && exception == null && !isCanceled) listener.syncTokenIfNeeded(result)
    }

    private fun finish(outcome: () -> Unit) {
        synchronized(lock) {
            check(!isComplete) { "Task is already complete" }
            outcome()
            isComplete = true
            (lock as Object).notifyAll()
        }
        if (exception == null && !isCanceled) successListeners.forEach { it.syncTokenIfNeeded(result) }
        completionListeners.forEach { it.onComplete(this) }
    }
}

fun interface TaskChecker<T> {
    fun isActive(): Boolean
}

// A state for a TaskNode: run before it is applied, with a handle whose value is its checker.
class TaskState(val beforeApply: Runnable, val handle: SettableFuture<TaskChecker<*>>?, private val name: String?) {
    fun key(): String? = name
}

class TaskNode(var state: TaskState?, val onStateApplied: Runnable)
