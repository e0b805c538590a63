package platform

import android.content.Context
import android.view.View

// The registration client: TODO E
class TokenSource

// The view that an input method commits content to.
class InputConnectionTarget(context: Context) : View(context)
