/*
 * Writes objects as JSON through JsonWriter using encoders keyed by class. An object encoder lists
 * named fields, a value encoder yields another value that is encoded in turn, and the fallback
 * handles the rest. JsonEncoderSettings bundles these choices, and JsonEncoder applies them
 * recursively.
 */
package json

import android.util.Base64
import android.util.JsonWriter
import encoding.EncodingException
import events.EventContext
import java.io.Writer
import payload.EventBatch

// An object encoder gives the fields by name, a value encoder a plain value.
class JsonEncoderSettings(
    val objectEncoders: Map<Class<*>, (Any) -> Map<String, Any?>>,
    val valueEncoders: Map<Class<*>, (Any) -> Any>,
    val fallbackEncoder: (Any) -> Unit,
    val ignoreNullValues: Boolean,
) {
    /**
     * For an event batch the output takes the form
     * {"events":[{"id":..,"transportName":..,"timestampMs":..,"payload":"<base64>"}]}, and NO_WRAP
     * keeps the base64 on one line.
     */
    companion object {
        // Encodes a payload.EventBatch; payloads in base64.
        val EVENT_BATCH = JsonEncoderSettings(
            mapOf(
                EventBatch::class.java to { o -> mapOf("events" to (o as EventBatch).events) },
                EventContext::class.java to { o ->
                    with(o as EventContext) { mapOf("id" to id, "transportName" to transportName, "timestampMs" to timestampMs, "payload" to payload) }
                },
            ),
            mapOf(ByteArray::class.java to { o -> Base64.encodeToString(o as ByteArray, Base64.NO_WRAP) }),
            { o -> throw EncodingException("No encoder for ${o.javaClass}") },
            true,
        )
    }
}

class JsonEncoder(
    val writer: Writer,
    val objectEncoders: Map<Class<*>, (Any) -> Map<String, Any?>>,
    val valueEncoders: Map<Class<*>, (Any) -> Any>,
    val fallbackEncoder: (Any) -> Unit,
    val ignoreNullValues: Boolean,
) {
    private val json = JsonWriter(writer)

    fun encode(obj: Any?): JsonEncoder {
        // Encoders are found by exact runtime class, so a subclass does not match its parent's
        // entry. When no branch and no object encoder applies, a value encoder's output is encoded
        // again; a ByteArray becomes a base64 String that the String branch writes. With no value
        // encoder, the fallback runs, and for EVENT_BATCH it throws EncodingException.
        val fields = obj?.let { objectEncoders[it.javaClass] }
        when {
            obj == null -> json.nullValue()
            // Only null, strings, numbers and collections are written directly. Anything else,
            // booleans included, needs an encoder.
            obj is String -> json.value(obj)
            obj is Number -> json.value(obj)
            // Each element is encoded by the same rules, so an EventBatch's list of EventContext
            // becomes an array of objects.
            obj is Collection<*> -> {
                json.beginArray()
                obj.forEach { encode(it) }
                json.endArray()
            }
            fields != null -> {
                json.beginObject()
                // With ignoreNullValues, a null field is left out with its name rather than
                // written as null.
                for ((name, value) in fields(obj)) if (value != null || !ignoreNullValues) {
                    json.name(name)
                    encode(value)
                }
                json.endObject()
            }
            else -> valueEncoders[obj.javaClass]?.let { encode(it(obj)) } ?: fallbackEncoder(obj)
        }
        return this
    }

    /**
     * Flushes JsonWriter's buffer into the writer without closing it.
     */
    fun finish() = json.flush()
}
