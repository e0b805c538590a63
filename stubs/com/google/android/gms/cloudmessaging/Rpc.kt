// Stand-in for Play services' cloud-messaging Rpc (the push service): answers registration requests.
package com.google.android.gms.cloudmessaging

import android.os.Bundle
import tasks.Task

// answer: the reply Bundle (or null) that requests get; tests may set another.
class Rpc(var answer: Bundle? = Bundle().apply { putString("registration_id", "stub-token") }) {
    // Ignores the request and completes at once with answer, whereas Play services sends it to the
    // push service.
    fun send(request: Bundle) = Task().apply { setResult(answer) }
}
