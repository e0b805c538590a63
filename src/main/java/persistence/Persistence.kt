/*
 * Keeps events and dropped-event counts in SQLite. EventStore defines the schema at version 1,
 * opens events.db through an open helper, adds up drops per source and reason, and runs queries
 * inside a transaction. Disposable reads every event back, and readSummary passes a cursor to a
 * SummaryCursorCallback and closes it.
 */
package persistence

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.bridge.NativeBridgeHandler
import dbapi.OpenHelperCallback
import dbapi.OpenHelperConfig
import events.EventContext
import glue.SummaryCursorCallback
import metrics.EventReason

fun interface Clock {
    fun now(): Long
}

class StoreConfig(val retentionMs: Long)

class EventStore(val context: Context, val clock: Clock, val config: StoreConfig) {
    val schema = object : OpenHelperCallback(1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE events(_id INTEGER PRIMARY KEY, transport_name TEXT, timestamp_ms INTEGER, payload BLOB)")
            db.execSQL("CREATE TABLE log_event_dropped(log_source TEXT, reason INTEGER, events_dropped_count INTEGER, PRIMARY KEY(log_source, reason))")
            db.execSQL("CREATE TABLE global_log_event_state(last_metrics_upload_ms INTEGER)")
            // The state row is seeded with the creation time, so the first summary's window starts
            // when the database was made.
            db.execSQL("INSERT INTO global_log_event_state VALUES(?)", arrayOf(clock.now()))
        }
    }
    val helper = NativeBridgeHandler(0, context).createOpenHelper(OpenHelperConfig("events.db", schema))

    fun database() = helper.getWritableDatabase()

    fun recordDropped(count: Int, reason: EventReason, transportName: String) {
        // The insert makes sure a (source, reason) row exists at 0 and is ignored when one is
        // already there. The update then adds count, so 3 drops followed by 2 more leave 5.
        database().execSQL("INSERT OR IGNORE INTO log_event_dropped VALUES(?, ?, 0)", arrayOf<Any>(transportName, reason.code))
        database().execSQL(
            "UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?",
            arrayOf<Any>(count, transportName, reason.code)
        )
    }

    /**
     * query.run works inside the open transaction. It is marked successful only if run returns, so
     * an exception rolls back its writes while endTransaction still runs.
     */
    fun runQuery(query: Disposable): Any? = database().run {
        beginTransaction()
        try {
            query.run(this).also { setTransactionSuccessful() }
        } finally {
            endTransaction()
        }
    }

    companion object {
        /**
         * The cursor is closed after the callback, even when the callback throws.
         */
        @JvmStatic
        fun readSummary(cursor: Cursor, callback: SummaryCursorCallback): Any? = cursor.use { callback.apply(it) }
    }
}

// Kind 0: the persisted events, oldest first.
class Disposable(val kind: Int) {
    /**
     * Columns are read by position in table order: _id, transport_name, timestamp_ms, payload.
     * Rows with equal timestamps fall back to _id order.
     */
    fun run(db: SQLiteDatabase): List<EventContext> = db.rawQuery("SELECT * FROM events ORDER BY timestamp_ms, _id", null).use { cursor ->
        generateSequence { if (cursor.moveToNext()) EventContext(cursor.getLong(0), cursor.getString(1), cursor.getLong(2), cursor.getBlob(3)) else null }.toList()
    }
}
