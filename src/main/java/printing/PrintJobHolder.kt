package printing

import android.print.PrintJob

fun interface PrintCallback {
    fun onPrintResult(holder: PrintJobHolder, success: Boolean, message: String?)
}

/**
 * Keeps a replaceable, nullable print job and the callback told of its outcome and an optional
 * message.
 */
class PrintJobHolder(var printJob: PrintJob?, val callback: PrintCallback)
