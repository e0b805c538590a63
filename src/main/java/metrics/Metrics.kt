/*
 * Lists the reasons an event can be dropped, each with the integer code stored in
 * log_event_dropped. It also defines the time window and the summary record built from them.
 */
package metrics

enum class EventReason(val code: Int) {
    REASON_UNKNOWN(0), MESSAGE_TOO_OLD(1), CACHE_FULL(2), PAYLOAD_TOO_BIG(3), MAX_RETRIES_REACHED(4),
    INVALID_PAYLOD(5), SERVER_ERROR(6);
}

data class TimeWindow(val startMs: Long, val endMs: Long)

// sources: (log source, [(reason, count)]); global: database size in bytes.
data class LogDroppedSummary(val window: Any?, val sources: List<Any?>, val global: Any?, val namespace: String)
