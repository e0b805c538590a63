package viewcompat

import android.content.ClipData
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ContentInfo
import platform.InputConnectionTarget

abstract class ContentBuilderBase {
    var linkUri: Uri? = null
        private set
    var extras: Bundle? = null
        private set

    fun setLinkUri(uri: Uri?) { linkUri = uri }

    fun setExtras(bundle: Bundle?) { extras = bundle }

    abstract fun build(): Any
}

class ContentBuilderImpl : ContentBuilderBase() {
    var clip: ClipData? = null
    var source = 0

    class Content(val clip: ClipData, val source: Int, val linkUri: Uri?, val extras: Bundle?)

    override fun build(): Any = Content(clip!!, source, linkUri, extras)
}

object ContentCommitSupport {
    // What the view left unconsumed, or null; below API 31 views take none.
    @JvmStatic
    fun receiveContent(target: InputConnectionTarget, content: Any): Any? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) target.performReceiveContent(content as ContentInfo) else content
}
