package guard

/**
 * A single-method task that runs database work and returns its result, possibly null.
 */
fun interface CriticalSection {
    fun runDatabaseTask(): Any?
}
