/*
 * Throws IllegalStateException with the given message when a required condition is false.
 */
package checks

object Preconditions {
    @JvmStatic
    fun checkState(message: String, condition: Boolean) {
        if (!condition) throw IllegalStateException(message)
    }
}
