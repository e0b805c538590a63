/*
 * Stores the last value of a constraint. notifyChange invokes whichever callback it receives,
 * which need not be the constructor's, and does nothing for null.
 */
package constraints

// Keeps the last value of a tracked constraint and tells its callback of each change.
class Listener(val callback: ((Any?) -> Unit)?) {
    var currentValue: Any? = null

    fun notifyChange(callback: ((Any?) -> Unit)?, value: Any?) {
        callback?.invoke(value)
    }
}
