package glue

import collect.LogAccumulator
import persistence.EventStore

class SummaryCursorCallback(
    val store: EventStore,
    val droppedSummaries: HashMap<Any, Any>,
    val accumulator: LogAccumulator,
    val kind: Int,
)
