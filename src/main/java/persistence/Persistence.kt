package persistence

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import glue.SummaryCursorCallback
import metrics.EventReason

fun interface Clock {
    fun now(): Long
}

class StoreConfig(val retentionMs: Long)

class EventStore(val context: Context, val clock: Clock, val config: StoreConfig) {
    fun database(): SQLiteDatabase = TODO()
    fun recordDropped(count: Int, reason: EventReason, transportName: String): Unit = TODO()
    fun runQuery(query: Disposable): Any? = TODO()

    companion object {
        @JvmStatic
        fun readSummary(cursor: Cursor, callback: SummaryCursorCallback): Any? = TODO()
    }
}

class Disposable(val kind: Int)
