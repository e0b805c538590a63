// Stand-in for the web view plugin's JavaScript channel: hands a message that the page posted
// on to the channel's Dart-side receiver.
package io.flutter.plugins.webviewflutter

class JavaScriptChannel(val channelName: String, val receiver: (String, String) -> Unit) {
    companion object {
        /**
         * Calls receiver at once on the caller's thread, whereas the plugin posts the message to
         * the platform thread.
         */
        @JvmStatic
        fun postMessage(channel: JavaScriptChannel, message: String) = channel.receiver(channel.channelName, message)
    }
}
