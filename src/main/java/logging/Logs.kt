/*
 * Logs under tags prefixed "TRuntime.", writing only when Log.isLoggable allows that tag at the
 * level.
 */
package logging

import android.util.Log

object Logs {
    @JvmStatic
    fun tag(name: String): String = "TRuntime.$name"

    @JvmStatic
    fun error(name: String, message: String, e: Throwable) {
        val tag = tag(name)
        if (Log.isLoggable(tag, Log.ERROR)) Log.e(tag, message, e)
    }

    @JvmStatic
    fun format(name: String, format: String, arg: Any?) {
        val tag = tag(name)
        // Formatting happens only after the level check, so disabled debug logging skips
        // String.format.
        if (Log.isLoggable(tag, Log.DEBUG)) Log.d(tag, String.format(format, arg))
    }
}
