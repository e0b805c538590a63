/*
 * Keeps the single printer connection and a stack-trace helper. PendingResult replies to Flutter
 * method calls on the main looper, whatever thread did the work.
 */
package printer

import android.os.Handler
import android.os.Looper
import app.bridge.TaskRunner
import io.flutter.plugin.common.MethodChannel
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

class Connection(val socket: Closeable, val inputStream: InputStream, val outputStream: OutputStream)

class PrinterPlugin {
    companion object {
        /**
         * One connection is shared by the whole process. It is volatile so a connection set on one
         * thread is seen by the others.
         */
        @JvmStatic
        @Volatile
        var connection: Connection? = null

        @JvmStatic
        fun stackTraceOf(e: Throwable): String = e.stackTraceToString()
    }
}

// Answers a method call on the main looper.
class PendingResult(val methodResult: MethodChannel.Result) {
    private val main = Handler(Looper.getMainLooper())

    fun success(value: Any?) {
        // Success posts a TaskRunner of kind 22 with the value, while error posts its call
        // straight to methodResult.
        main.post(TaskRunner(this, 22, value))
    }

    fun error(code: String, message: String?, details: Any?) {
        main.post { methodResult.error(code, message, details) }
    }
}
