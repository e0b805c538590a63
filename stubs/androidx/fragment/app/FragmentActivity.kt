// Stand-in for androidx's FragmentActivity: a plain Activity.
package androidx.fragment.app

open class FragmentActivity : android.app.Activity()
