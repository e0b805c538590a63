/*
 * Holds an event batch and the backend's reply. The reply is parsed from a JSON object by taking
 * only nextRequestWaitMillis.
 */
package payload

import android.util.JsonReader
import events.EventContext
import java.io.IOException
import java.io.Reader

class EventBatch(val events: List<EventContext>)

class BackendReply(val nextRequestWaitMillis: Long)

object JsonParser {
    // nextLong also reads a number given as a string.
    @JvmStatic
    fun parse(reader: Reader): BackendReply {
        val json = JsonReader(reader)
        json.beginObject()
        while (json.hasNext()) {
            // Returns at the first nextRequestWaitMillis key. Earlier keys are skipped and the
            // rest of the object is left unread.
            if (json.nextName() == "nextRequestWaitMillis") return BackendReply(json.nextLong())
            json.skipValue()
        }
        // An object without the key, {} included, fails with IOException.
        throw IOException("No nextRequestWaitMillis")
    }
}
