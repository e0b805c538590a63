/*
 * Supplies the keys and lazy holders the component container uses. A Qualifier pairs a type with
 * an optional name, and a ComponentFactory builds a component from the container. LazyProvider
 * queues handlers until a real delegate replaces EMPTY_DELEGATE, and ListCollector resolves a set
 * of providers once and caches the list.
 */
package components

import glue.ComponentContainer
import inject.ValueHolder

// Identifies a component by its type and, optionally, a name.
data class Qualifier(val name: String?, val type: Class<*>) {
    companion object {
        @JvmStatic
        fun of(type: Class<*>) = Qualifier(null, type)
    }
}

fun interface ComponentFactory {
    fun provide(container: ComponentContainer): Any?
}

// A provider whose delegate arrives later; pendingHandler waits for it.
class LazyProvider<T>(
    @Volatile var delegate: ValueHolder<T>,
    var pendingHandler: ((ValueHolder<T>) -> Unit)?,
) : ValueHolder<T> {
    override fun get(): T = delegate.get()

    fun whenAvailable(handler: (ValueHolder<T>) -> Unit) {
        val ready = synchronized(this) {
            if (delegate === EMPTY_DELEGATE) {
                val previous = pendingHandler
                // Handlers chain in registration order, so each new one runs after all earlier
                // ones with the same holder.
                pendingHandler = { previous?.invoke(it); handler(it) }
                null
            } else delegate
        }
        // The handler runs after the lock is released, so it may call back into this provider.
        if (ready != null) handler(ready)
    }

    companion object {
        @JvmField
        val EMPTY_DELEGATE: ValueHolder<Any?> = ValueHolder { null }

        @Suppress("UNCHECKED_CAST")
        fun <T> empty() = LazyProvider(EMPTY_DELEGATE as ValueHolder<T>, {})
    }
}

// The values of a set of components; providers that come before the values are read wait.
class ListCollector<T> {
    var values: MutableList<T>? = null
    val pendingProviders = HashSet<ValueHolder<T>>()

    fun get(): List<T> = synchronized(this) {
        // The first call reads every pending provider, caches the list and clears the set. Later
        // calls return that cached list even if providers were added since.
        values ?: pendingProviders.mapTo(ArrayList()) { it.get() }.also { values = it; pendingProviders.clear() }
    }
}
