package inject

/**
 * Supplies one value each time get is called. As a fun interface it can be written as a lambda.
 */
fun interface ValueHolder<T> {
    fun get(): T
}
