package payload

import events.EventContext
import java.io.Reader

class EventBatch(val events: List<EventContext>)

class BackendReply(val nextRequestWaitMillis: Long)

object JsonParser {
    @JvmStatic
    fun parse(reader: Reader): BackendReply = TODO()
}
