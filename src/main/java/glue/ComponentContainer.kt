/*
 * Keeps component providers by Qualifier and hands out deferred providers for components not yet
 * added. getDeferred keeps one LazyProvider per qualifier. add stores the new provider and, if a
 * deferred one was already requested, passes the new holder to it through a TaskRunner of kind 6.
 */
package glue

import app.bridge.TaskRunner
import components.ComponentFactory
import components.LazyProvider
import components.Qualifier
import inject.ValueHolder

// Holds the program's components by qualifier; a factory's component is built on first use.
class ComponentContainer {
    private val providers = HashMap<Qualifier, ValueHolder<Any?>>()
    private val deferred = HashMap<Qualifier, LazyProvider<Any?>>()

    fun add(qualifier: Qualifier, factory: ComponentFactory) {
        // Each get of this holder calls the factory again with this container, so a factory can
        // look up its own dependencies.
        val holder = ValueHolder { factory.provide(this) }
        val lazy = synchronized(this) { providers[qualifier] = holder; deferred[qualifier] }
        // The deferred provider receives the holder after the container's lock is released, so its
        // waiting handlers run without that monitor.
        if (lazy != null) TaskRunner(lazy, 6, holder).run()
    }

    fun get(type: Class<*>): Any? = getByQualifier(Qualifier.of(type))

    fun getByQualifier(qualifier: Qualifier): Any? = getProvider(qualifier)?.get()

    fun getProvider(type: Class<*>): ValueHolder<Any?>? = getProvider(Qualifier.of(type))

    private fun getProvider(qualifier: Qualifier) = synchronized(this) { providers[qualifier] }

    fun getDeferred(qualifier: Qualifier): LazyProvider<Any?> = synchronized(this) {
        deferred.getOrPut(qualifier) {
            // An already-added provider is wrapped at once. Otherwise an empty LazyProvider is
            // stored, so every caller for that qualifier gets the same object that add later
            // fills.
            providers[qualifier]?.let { LazyProvider(it, null) } ?: LazyProvider.empty()
        }
    }
}
