package viewcompat

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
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

    override fun build(): Any = TODO()
}

object ContentCommitSupport {
    @JvmStatic
    fun receiveContent(target: InputConnectionTarget, content: Any): Any? = TODO()
}
