/*
 * Holds a process-wide switch, off by default, that Logger checks before each message.
 */
package debug

object DebugFlags {
    @JvmField
    var showLog = false
}
