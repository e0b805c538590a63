package events

/**
 * Holds one stored event: its row id, transport name, timestamp in milliseconds and raw payload
 * bytes.
 */
class EventContext(val id: Long, val transportName: String, val timestampMs: Long, val payload: ByteArray)
