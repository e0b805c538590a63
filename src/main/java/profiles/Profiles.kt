package profiles

import android.content.Context
import android.os.Handler
import android.os.Looper

object HandlerCompat {
    @JvmStatic
    fun createAsync(looper: Looper): Handler = Handler.createAsync(looper)
}

class DelayedRunnable(val context: Context, val kind: Int) : Runnable {
    override fun run(): Unit = TODO()
}
