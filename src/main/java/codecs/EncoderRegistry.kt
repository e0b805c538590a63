/*
 * Maps integer format codes to encoders: 0 is JPEG, 1 is PNG and 3 is WEBP. Any other code, 2
 * included, finds no entry.
 */
package codecs

import android.graphics.Bitmap.CompressFormat
import encoders.ImageEncoder

object EncoderRegistry {
    @JvmField
    val formats: Map<Int, ImageEncoder> = mapOf(
        0 to ImageEncoder(CompressFormat.JPEG),
        1 to ImageEncoder(CompressFormat.PNG),
        3 to ImageEncoder(CompressFormat.WEBP),
    )
}
