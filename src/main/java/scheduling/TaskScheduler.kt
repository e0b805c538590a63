/*
 * Records submitted tasks as pending, indexes those whose state has a key, and passes each to a
 * TaskRunner of kind 17 at once. dispatch runs a task's state through a TaskRunner of kind 16.
 */
package scheduling

import app.bridge.TaskRunner
import tasks.TaskNode

// Moves submitted tasks from pending to active and applies each one's state when dispatched.
class TaskScheduler {
    val activeTasks = LinkedHashSet<TaskNode>()
    val pendingTasks = LinkedHashSet<TaskNode>()
    val tasksByKey = HashMap<String, TaskNode>()

    fun submit(task: TaskNode) {
        synchronized(this) {
            pendingTasks.add(task)
            // A later task with the same key replaces the earlier one in tasksByKey, while both
            // stay in pendingTasks.
            task.state?.key()?.let { tasksByKey[it] = task }
        }
        // The TaskRunner runs on the caller's thread after the lock is released.
        TaskRunner(this, 17, task).run()
    }

    fun dispatch(task: TaskNode) {
        // A task with no state is not dispatched.
        task.state?.let { TaskRunner(task, 16, it).run() }
    }
}
