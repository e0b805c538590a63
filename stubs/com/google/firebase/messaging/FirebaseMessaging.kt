// Stand-in for Firebase Messaging (a push service, not rebuilt): auto-init flag `e.d()` and the
// blocking token `a()`, which asks the registration client of messaging.TokenSource.
package com.google.firebase.messaging

import java.io.IOException

class FirebaseMessaging(val e: AutoInit, val tokenSource: messaging.TokenSource?) {
    class AutoInit(@Volatile var enabled: Boolean) {
        fun d(): Boolean = enabled
    }

    @Throws(IOException::class)
    fun a(): String = tokenSource?.fetch() ?: throw IOException("SERVICE_NOT_AVAILABLE")
}
