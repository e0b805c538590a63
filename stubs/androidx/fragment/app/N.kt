// Stand-in for androidx's (shrunk) FragmentActivity: a plain Activity.
package androidx.fragment.app

open class N : android.app.Activity()
