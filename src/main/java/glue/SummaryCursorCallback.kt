/*
 * Turns a cursor of dropped-event rows into a LogDroppedSummary. Rows are grouped by log source.
 * The accumulator then gets the time window, database size and package name, and build runs last.
 */
package glue

import android.database.Cursor
import android.database.DatabaseUtils.longForQuery
import collect.LogAccumulator
import java.io.File
import metrics.EventReason
import metrics.TimeWindow
import persistence.EventStore

class SummaryCursorCallback(
    val store: EventStore,
    val droppedSummaries: HashMap<Any, Any>,
    val accumulator: LogAccumulator,
    val kind: Int,
) {
    // Kind 3: the rows by log source, then the store's state.
    fun apply(cursor: Cursor): Any {
        // Each row is (log_source, reason code, count). A code with no matching EventReason makes
        // first throw NoSuchElementException.
        while (cursor.moveToNext()) (droppedSummaries.getOrPut(cursor.getString(0)) { ArrayList<Any>() } as MutableList<Any>)
            .add(EventReason.entries.first { it.code == cursor.getInt(1) } to cursor.getLong(2))
        // Each map entry is appended to accumulator.sources as a (source, list) pair, after any
        // pairs already there.
        droppedSummaries.mapTo(accumulator.sources) { it.toPair() }
        val db = store.database()
        // The window runs from the stored last metrics upload time to the clock's current time.
        accumulator.window = TimeWindow(longForQuery(db, "SELECT last_metrics_upload_ms FROM global_log_event_state", null), store.clock.now())
        // The size is that of the main database file, in bytes.
        accumulator.global = File(db.path).length()
        accumulator.namespace = store.context.packageName
        return accumulator.build()
    }
}
