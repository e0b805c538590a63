/*
 * Drives MainActivity under Robolectric the way the Dart side would, by looking up the handler it
 * stored in the stub messenger and invoking it directly. Channel reports each outcome (success
 * value, error code or notImplemented) as one return value. It also feeds every queued service
 * start into a single ForegroundService controller and idles the main looper. It reads back posted
 * notifications and overlay TextViews. MainActivityTest uses it to check the package name, the
 * overlay permission answer and how unknown method names are handled.
 */
package vu.iec.yummy

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.WindowManager
import android.widget.TextView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import service.ForegroundService

// Plays the Dart side: sends calls through the channel that MainActivity registers.
class Channel(val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()) {
    fun call(method: String?, arguments: Any? = null): Any? {
        // The reply starts as "no reply" and is returned right after onMethodCall, so a handler
        // that answers later, or never, yields that string rather than null.
        var reply: Any? = "no reply"
        // Both !! throw NullPointerException if onCreate made no engine or MainActivity registered
        // nothing under CHANNEL.
        activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers[MainActivity.CHANNEL]!!.onMethodCall(
            MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                // Errors and notImplemented become plain strings, so tests can compare every
                // outcome with assertEquals.
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode" }
                override fun notImplemented() { reply = "notImplemented" }
            },
        )
        return reply
    }

    /**
     * Stays null until the first delivered intent, then is reused, so create runs once and every
     * later intent reaches the same service instance.
     */
    var service: ServiceController<ForegroundService>? = null

    // Gives started services to one ForegroundService; runs the main looper.
    fun deliver() = generateSequence { shadowOf(activity.application).nextStartedService }.toList().onEach {
        // generateSequence stops at the first null, draining the whole queue of started-service
        // intents; the list is returned after the main looper is idled.
        service = (service ?: Robolectric.buildService(ForegroundService::class.java).create()).withIntent(it).startCommand(0, 0)
    }.also { shadowOf(Looper.getMainLooper()).idle() }

    // Delivers for up to ms milliseconds, until done().
    fun run(ms: Int, done: () -> Boolean): Boolean {
        // ms / 20 rounds down. run(150) makes 7 rounds of about 20 ms and then checks done once
        // more, while run(10) only checks done.
        repeat(ms / 20) { if (done()) return true; deliver(); Thread.sleep(20) }
        return done()
    }

    // The notifications by "title: text", and the overlays.
    fun notes() = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
        .associateBy { it.extras.run { "${getString(Notification.EXTRA_TITLE)}: ${getString(Notification.EXTRA_TEXT)}" } }
    /**
     * Only TextViews added through the WindowManager count as overlays.
     */
    fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(activity.getSystemService(WindowManager::class.java)).views.filterIsInstance<TextView>()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsAndAnswersThroughItsChannel() {
        val channel = Channel()
        assertEquals("vu.iec.yummy", channel.activity.packageName)
        // Robolectric answers false until ShadowSettings.setCanDrawOverlays(true).
        assertEquals(false, channel.call("canDrawOverApps"))
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, channel.call("canDrawOverApps"))
        // A null method name and an unknown one both end in notImplemented.
        assertEquals("notImplemented", channel.call(null))
        assertEquals("notImplemented", channel.call("noSuchCall"))
    }
}
