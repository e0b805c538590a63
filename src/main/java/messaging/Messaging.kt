package messaging

import android.content.Intent

class TokenSource(val source: platform.TokenSource) {
    fun fetch(): String = TODO()
}

class ReceiverHelper {
    companion object {
        @JvmStatic
        fun handleIntent(intent: Intent): Unit = TODO()
    }
}
