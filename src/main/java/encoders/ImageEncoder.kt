package encoders

import android.content.Context
import android.graphics.*
import android.graphics.Bitmap.CompressFormat
import android.media.ExifInterface
import java.io.File
import java.io.OutputStream

class ImageEncoder(val format: CompressFormat) {
    fun compress(
        context: Context, bytes: ByteArray, stream: OutputStream, width: Int, height: Int,
        quality: Int, rotation: Int, keepExif: Boolean, sampleSize: Int,
    ) {
        val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sampleSize })
        val s = minOf(1f, width / src.width.toFloat(), height / src.height.toFloat())
        val m = Matrix().apply { setScale(s, s); postRotate(rotation.toFloat()) }
        val out = Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
        if (!keepExif || format != CompressFormat.JPEG) {
            out.compress(format, quality, stream)
            return
        }
        // Saved via a file; orientation dropped as the pixels are turned.
        val file = File.createTempFile("exif", null, context.cacheDir)
        file.outputStream().use { out.compress(format, quality, it) }
        val from = ExifInterface(bytes.inputStream())
        val to = ExifInterface(file.path)
        for (f in ExifInterface::class.java.fields) if (f.name.startsWith("TAG_") && f.name != "TAG_ORIENTATION") {
            val tag = f.get(null) as String
            from.getAttribute(tag)?.let { to.setAttribute(tag, it) }
        }
        to.saveAttributes()
        stream.write(file.readBytes())
        file.delete()
    }
}
