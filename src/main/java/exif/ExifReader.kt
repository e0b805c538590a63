/*
 * Turns the EXIF orientation tag into a clockwise rotation in degrees. Mirrored orientations get
 * the rotation that goes with their flip.
 */
package exif

import android.media.ExifInterface
import java.io.InputStream

// Reads the rotation that an image's EXIF orientation asks for.
class ExifReader(stream: InputStream) {
    private val exif = ExifInterface(stream)

    fun rotationDegrees(): Int = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSVERSE -> 90
        ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180
        ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSPOSE -> 270
        else -> 0
    }
}
