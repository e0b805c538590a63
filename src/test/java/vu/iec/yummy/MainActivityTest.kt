package vu.iec.yummy

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings

// Plays the Dart side: sends calls through the channel that MainActivity registers.
class Channel(val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()) {
    fun call(method: String?, arguments: Any? = null): Any? {
        var reply: Any? = "no reply"
        activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers[MainActivity.CHANNEL]!!.onMethodCall(
            MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode" }
                override fun notImplemented() { reply = "notImplemented" }
            },
        )
        return reply
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsAndAnswersThroughItsChannel() {
        val channel = Channel()
        assertEquals("vu.iec.yummy", channel.activity.packageName)
        assertEquals(false, channel.call("canDrawOverApps"))
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, channel.call("canDrawOverApps"))
        assertEquals("notImplemented", channel.call(null))
        assertEquals("notImplemented", channel.call("noSuchCall"))
    }
}
