package encoders

import android.content.Context
import android.graphics.Bitmap.CompressFormat
import java.io.OutputStream

class ImageEncoder(val format: CompressFormat) {
    fun compress(
        context: Context, bytes: ByteArray, stream: OutputStream, width: Int, height: Int,
        quality: Int, rotation: Int, keepExif: Boolean, sampleSize: Int,
    ): Unit = TODO()
}
