package push

import android.content.Intent
import java.util.ArrayDeque
import java.util.concurrent.CompletableFuture

class TokenTask {
    val pending = ArrayDeque<String>()
    var syncing = false

    fun scheduleSync(delayMs: Long): Unit = TODO()
}

object ServiceIntents {
    @JvmStatic
    fun handle(intent: Intent): Unit = TODO()
}

class CompletionHolder(val completer: CompletableFuture<Any?> = CompletableFuture())
