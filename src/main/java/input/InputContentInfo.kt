/*
 * Wraps the platform InputContentInfo and forwards the URIs, description and requestPermission to
 * it. unwrap returns the framework object itself.
 */
package input

import android.net.Uri

// Wraps the framework's InputContentInfo.
class InputContentInfo(private val info: android.view.inputmethod.InputContentInfo) {
    val contentUri: Uri get() = info.contentUri
    val description get() = info.description
    val linkUri: Uri? get() = info.linkUri

    fun requestPermission() = info.requestPermission()

    fun unwrap(): Any = info
}
