package logs

import android.util.Log
import debug.DebugFlags

/**
 * Writes to logcat at info level only while DebugFlags.showLog is set. The message is stringified,
 * so null logs as "null".
 */
object Logger {
    @JvmStatic
    fun log(message: Any?) {
        if (DebugFlags.showLog) Log.i("flutter_image_compress", message.toString())
    }
}
