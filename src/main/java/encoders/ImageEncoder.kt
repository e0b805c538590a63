/*
 * Decodes image bytes, scales and rotates them, and writes them out in the encoder's fixed format.
 * For JPEG with keepExif it goes through a temp file so the source's EXIF tags can be copied onto
 * the output.
 */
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
        // The scale fits the image inside width by height without enlarging it. A 4000x3000 source
        // with a 1920x1080 limit gives min(1, 0.48, 0.36) = 0.36.
        val scale = minOf(1f, width / src.width.toFloat(), height / src.height.toFloat())
        // Scaling is applied before rotation, so width and height bound the unrotated image.
        val matrix = Matrix().apply { setScale(scale, scale); postRotate(rotation.toFloat()) }
        val out = Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
        if (!keepExif || format != CompressFormat.JPEG) {
            out.compress(format, quality, stream)
            return
        }
        // Saved via a file; orientation dropped as the pixels are turned.
        val file = File.createTempFile("exif", null, context.cacheDir)
        file.outputStream().use { out.compress(format, quality, it) }
        val from = ExifInterface(bytes.inputStream())
        val to = ExifInterface(file.path)
        // Every TAG_ constant of ExifInterface is found by reflection, and each tag the source has
        // is copied to the output.
        for (field in ExifInterface::class.java.fields) if (field.name.startsWith("TAG_") && field.name != "TAG_ORIENTATION") {
            val tag = field.get(null) as String
            from.getAttribute(tag)?.let { to.setAttribute(tag, it) }
        }
        to.saveAttributes()
        // The temp file's bytes, now carrying the tags, are written to the caller's stream before
        // the file is deleted.
        stream.write(file.readBytes())
        file.delete()
    }
}
