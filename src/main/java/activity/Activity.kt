package activity

import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.fragment.app.N

// A back callback for the activity's OnBackInvokedDispatcher.
class BackInvokeCallback(val onBack: Runnable) : OnBackInvokedCallback {
    override fun onBackInvoked() = onBack.run()
}

object ActivityCompatHelper {
    @JvmStatic
    fun `_access$addObserverForBackInvoker`(activity: N, callback: BackInvokeCallback) {
        activity.onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback)
    }
}
