/*
 * Forwards named events to the Dart side and keeps the player's global event handler.
 */
package audio

import io.flutter.plugin.common.EventChannel

// Sends named events to the Dart side through an event sink.
class EventHandler(var sink: EventChannel.EventSink?) {
    fun send(name: String, values: Map<String, Any?>) {
        // The name is stored under the key "event" and replaces any "event" entry already in
        // values.
        sink?.success(values + ("event" to name))
    }
}

class PlayerHolder(var globalEvents: EventHandler?)
