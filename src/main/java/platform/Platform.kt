/*
 * Sends an empty Bundle through the messaging Rpc client as a registration request and returns its
 * pending task. InputConnectionTarget is a bare View that input methods commit into.
 */
package platform

import android.content.Context
import android.os.Bundle
import android.view.View
import com.google.android.gms.cloudmessaging.Rpc

// The registration client: asks the push service for a registration reply.
class TokenSource(val rpc: Rpc = Rpc()) {
    fun register() = rpc.send(Bundle())
}

// The view that an input method commits content to.
class InputConnectionTarget(context: Context) : View(context)
