// Stand-in for Flutter's ViewUtils: the view visitor and its class test.
package io.flutter.util

import android.view.View

object ViewUtils {
    interface ViewVisitor {
        fun run(view: View): Boolean
    }

    @JvmStatic
    fun isViewOfType(classes: Array<Class<*>>, view: View): Boolean = classes.any { it.isInstance(view) }
}
