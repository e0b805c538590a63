/*
 * Registers a Runnable as a back callback on a FragmentActivity's OnBackInvokedDispatcher at
 * default priority. BackInvokeCallback adapts the Runnable to the platform callback, and
 * ActivityCompatHelper registers it.
 */
package activity

import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.fragment.app.FragmentActivity

// A back callback for the activity's OnBackInvokedDispatcher.
class BackInvokeCallback(val onBack: Runnable) : OnBackInvokedCallback {
    override fun onBackInvoked() = onBack.run()
}

object ActivityCompatHelper {
    @JvmStatic
    fun addObserverForBackInvoker(activity: FragmentActivity, callback: BackInvokeCallback) {
        activity.onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback)
    }
}
