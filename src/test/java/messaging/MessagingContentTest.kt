package messaging

import android.content.*
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.*
import android.widget.TextView
import app.bridge.*
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessaging.AutoInit
import completion.TaskCompletion
import java.io.IOException
import java.util.concurrent.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*
import push.*
import service.ForegroundService
import tasks.*

@RunWith(RobolectricTestRunner::class)
class MessagingContentTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun done(v: Any?) = Task().apply { setResult(v) }

    private fun run(target: Any, kind: Int) = TaskCompletion<Any?>().also { TaskRunner(target, kind, it).run() }.task

    @Test
    fun replyToToken() {
        val h = NativeBridgeHandler(0, platform.TokenSource())
        fun out(t: Task): Any = try { h.awaitRegistrationToken(t) } catch (e: IOException) { "!" + e.message } catch (e: Exception) { e }
        fun r(k: String, v: String) = done(Bundle().apply { putString(k, v) })
        val other = Exception()
        val outs = listOf(r("registration_id", "t"), r("unregistered", "u"), r("error", "RST"), r("error", "E"), done(Bundle()),
            done(null), Task().apply { setException(IOException("io")) }, Task(), Task().apply { cancel() }, Task().apply { setException(other) }).map(::out)
        assertEquals(listOf("t", "u", "!INSTANCE_ID_RESET", "!E", "!SERVICE_NOT_AVAILABLE", "!SERVICE_NOT_AVAILABLE", "!io"), outs.take(7))
        assertTrue(outs[7] is IllegalStateException && outs[8] is CancellationException && (outs[9] as TaskFailedException).cause === other)
    }

    @Test
    fun syncOnSuccess() {
        var handed: Any? = null
        val tokens = TokenTask { handed = it }.apply { pending.add("a") }
        val m = FirebaseMessaging(AutoInit(false), null)
        val h = NativeBridgeHandler(0, m)
        Task().addOnSuccessListener(h).setResult(tokens)
        assertFalse(tokens.syncing)
        m.autoInit.enabled = true
        Task().addOnSuccessListener(h).setResult(tokens)
        assertTrue(tokens.syncing)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("a"), handed)
        assertFalse(tokens.syncing || tokens.pending.any())
    }

    @Test
    fun onComplete() {
        val intent = Intent(app, ForegroundService::class.java)
        ServiceIntents.startWakefulService(app, intent)
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        val holder = CompletionHolder()
        val future = ScheduledThreadPoolExecutor(1).schedule(Callable { 0 }, 1, TimeUnit.HOURS)
        Task().addOnCompleteListener(NativeBridgeHandler(13, intent)).addOnCompleteListener(NativeBridgeHandler(14, holder))
            .addOnCompleteListener(NativeBridgeHandler(0, future)).setResult(0)
        assertFalse(lock.isHeld)
        assertTrue(future.isCancelled && holder.completer.getNow(0) == null)
    }

    @Test
    fun orderMessage() {
        TaskRunner(ReceiverHelper(app), 23, Intent().putExtra("order_id", "7")).run()
        val s = Shadows.shadowOf(app).nextStartedService
        assertEquals(listOf("vu.iec.yummy.action.SHOW_OVERLAY", ForegroundService::class.java.name, "7", ""),
            listOf(s.action, s.component!!.className, s.getStringExtra("order_id"), s.getStringExtra("total_amount")))
    }

    @Test
    fun blockingToken() {
        assertEquals("stub-token", run(FirebaseMessaging(AutoInit(true), TokenSource(platform.TokenSource())), 24).result)
        assertEquals("SERVICE_NOT_AVAILABLE", run(FirebaseMessaging(AutoInit(true), null), 24).exception!!.message)
    }

    @Test
    fun fetch() {
        val source = platform.TokenSource()
        assertEquals("stub-token", run(TokenSource(source), 25).result)
        source.rpc.answer = Bundle().apply { putString("error", "RST") }
        assertEquals("INSTANCE_ID_RESET", run(TokenSource(source), 25).exception!!.message)
    }

    @Test
    fun commitContent() {
        val info = android.view.inputmethod.InputContentInfo(Uri.parse("content://a/b"), ClipDescription("a", arrayOf("image/png")), Uri.parse("https://a"))
        var asked = 0
        info.setUriToken(object : com.android.internal.inputmethod.IInputContentUriToken.Default() {
            override fun take() { if (asked++ > 0) throw SecurityException() }
        })
        var got: ContentInfo? = null
        val view = platform.InputConnectionTarget(app)
        // Takes content with extras (flag 1), leaves the rest.
        view.setOnReceiveContentListener(arrayOf("image/*")) { _, c -> got = c; c.takeIf { c.extras == null } }
        val h = NativeBridgeHandler(0, view)
        val holder = shared.PayloadHolder(input.InputContentInfo(info), 0)
        assertTrue(h.commitContent(holder, 1, null))
        val c = got!!
        assertEquals(listOf(1, info, 2, info.contentUri, info.linkUri),
            listOf(asked, c.extras!!.get("androidx.core.view.extra.INPUT_CONTENT_INFO"), c.source, c.clip.getItemAt(0).uri, c.linkUri))
        assertFalse(h.commitContent(holder, 0, null))
        got = null
        assertFalse(h.commitContent(holder, 1, null) || got != null)
    }

    @Test
    fun visitor() {
        val h = NativeBridgeHandler(0, arrayOf<Class<*>>(TextView::class.java))
        assertTrue(h.run(TextView(app)) && !h.run(View(app)))
    }

    @Test
    fun typeface() {
        var got: Any? = null
        TaskRunner(fonts.TypefaceCallback { got = it }, 1, Typeface.MONOSPACE).run()
        assertSame(Typeface.MONOSPACE, got)
    }

    @Test
    fun back() {
        ShadowApplication.setEnableOnBackInvokedCallback(true)
        val a = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        var backs = 0
        TaskRunner(a, 14, activity.BackInvokeCallback { backs++ }).run()
        // As the system does on a back gesture (Robolectric sends none):
        a.window.decorView.viewRootImpl.onBackInvokedDispatcher.topCallback.onBackInvoked()
        assertEquals(1, backs)
    }
}
