/*
 * Creates one Task per instance and passes values to its setResult. Others can share the task
 * while the holder supplies the outcome.
 */
package completion

import tasks.Task

// Completes its task with a value.
class TaskCompletion<T> {
    val task = Task()

    fun setResult(value: T) = task.setResult(value)
}
