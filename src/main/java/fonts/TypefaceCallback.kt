/*
 * Receives a loaded Typeface once it is ready. With a single method, a lambda can serve as the
 * callback.
 */
package fonts

import android.graphics.Typeface

fun interface TypefaceCallback {
    fun onTypefaceReady(typeface: Typeface)
}
