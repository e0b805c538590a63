/*
 * Answers one compression call by posting a TaskRunner of kind 20, built from the result and the
 * bytes, to the main looper. The reply is therefore made on the main thread whatever thread calls
 * reply.
 */
package compress

import android.os.Handler
import android.os.Looper
import app.bridge.TaskRunner
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// One image compression call and its result.
class MethodCallHandler(val call: MethodCall, val result: MethodChannel.Result?) {
    fun reply(bytes: ByteArray?) {
        Handler(Looper.getMainLooper()).post(TaskRunner(result, 20, bytes))
    }
}
