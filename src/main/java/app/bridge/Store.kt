package app.bridge

import android.content.Context
import events.EventContext

class StoreHolder(val store: Any?)

class UploadScheduler(val context: Context) {
    fun send(event: EventContext, attempt: Int, force: Boolean): Unit = TODO()
}

class EventDispatcher(val store: Any?, val sender: UploadScheduler)
