// Stand-in for Firebase Messaging (a push service, not rebuilt): the auto-init flag and the
// blocking token, which asks the registration client of messaging.TokenSource.
package com.google.firebase.messaging

import java.io.IOException

class FirebaseMessaging(val autoInit: AutoInit, val tokenSource: messaging.TokenSource?) {
    class AutoInit(@Volatile var enabled: Boolean) {
        fun isEnabled(): Boolean = enabled
    }

    @Throws(IOException::class)
    fun blockingGetToken(): String = tokenSource?.fetch() ?: throw IOException("SERVICE_NOT_AVAILABLE")
}
