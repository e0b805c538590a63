/*
 * Gathers what builds the event transport: context, project id, deferred settings, optional logger
 * and executor. TransportSettings is an empty type.
 */
package registration

import android.content.Context
import components.LazyProvider
import inject.ValueHolder
import java.util.concurrent.Executor

class TransportSettings

class EventTransportFactory(
    val context: Context,
    val projectId: String?,
    val settings: LazyProvider<Any?>,
    val logger: ValueHolder<Any?>?,
    val executor: Executor,
)
