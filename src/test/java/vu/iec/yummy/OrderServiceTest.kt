/*
 * Runs ForegroundService end to end through the channel against a local HTTP server. The server
 * records each request's path, apikey and Authorization headers and answers with the current rows.
 * Channel.run keeps delivering service starts until notifications appear. The tests check polling
 * with token refresh and stopping, a tapped order overlay, and the permission-settings requests.
 */
package vu.iec.yummy

import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import service.ForegroundService

@RunWith(RobolectricTestRunner::class)
class OrderServiceTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own activity.
     */
    private val channel = Channel()
    /**
     * Each call pops one started activity, so calls return them in reverse order of starting.
     */
    private fun opened() = shadowOf(channel.activity.application).nextStartedActivity

    @Test
    fun pollsNewOrdersWithLatestTokenUntilStopped() {
        // The handler lambda captures this var, so reassigning it changes what later polls
        // receive.
        var rows = """[{"id":1,"order_number":"7"}]"""
        // Vector, since the server thread appends while the test thread reads.
        val asks = java.util.Vector<String>()
        // Port 0 takes any free port, which is read back from server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") {
            // Header values are lists, so they print as "[k]" and "[Bearer t1]".
            asks += "${it.requestURI} ${it.requestHeaders["apikey"]} ${it.requestHeaders["Authorization"]}"
            it.sendResponseHeaders(200, 0)
            it.responseBody.use { o -> o.write(rows.toByteArray()) }
        }
        server.start()
        ForegroundService.interval = 30
        ShadowSettings.setCanDrawOverlays(true)
        channel.call("startOrderListening", mapOf("shopId" to "s1", "supabaseUrl" to "http://127.0.0.1:${server.address.port}", "anonKey" to "k", "jwtToken" to "t1"))
        // The expected key has empty fields after the colon; these rows hold only id and
        // order_number.
        assertTrue(channel.run(5000) { "New order #7: , , " in channel.notes() })
        rows = """[{"id":1,"order_number":"7"},{"id":2,"order_number":"8"}]"""
        channel.call("updateJwtToken", mapOf("jwtToken" to "t2"))
        // Waits for the second order and for a request that already carries the new token.
        assertTrue(channel.run(5000) { "New order #8: , , " in channel.notes() && asks.last().endsWith("[Bearer t2]") })
        // done is always false, so this delivers for the full 7 rounds and lets more polls run
        // before counting.
        channel.run(150) { false }
        assertEquals("/rest/v1/orders?shop_id=eq.s1 [k] [Bearer t1]", asks[0])
        // The three keys are #7, #8 and the ongoing notification; notifications with the same text
        // share one key.
        assertEquals(3, channel.notes().size) // each order once, and the ongoing one
        assertTrue("Yummy: Listening for new orders" in channel.notes())
        assertEquals(1, channel.overlays().size)

        channel.call("stopOrderListening")
        // Hands the stop request to the service and idles the looper so it takes effect.
        channel.deliver()
        // After stopping, the service stopped itself, the overlay is gone and only the two order
        // notifications remain.
        assertTrue(shadowOf(channel.service!!.get()).isStoppedBySelf && channel.overlays().isEmpty() && channel.notes().size == 2)
        server.stop(0)
    }

    @Test
    fun showsAnOrderWhoseTapOpensTheApp() {
        ShadowSettings.setCanDrawOverlays(true)
        channel.call("showNewOrderOverlay", mapOf("orderNumber" to "9", "customerName" to "Cy", "totalAmount" to "4.20", "orderId" to "o9"))
        // deliver returns the one service start; delivery_option, absent from the arguments,
        // arrives as an empty string.
        assertEquals("", channel.deliver().single().getStringExtra("delivery_option"))
        val (text, n) = channel.notes().entries.single()
        assertEquals("New order #9: Cy, 4.20, ", text)
        // Both the tap and the full-screen PendingIntents target MainActivity.
        for (p in listOf(n.contentIntent, n.fullScreenIntent)) assertEquals(MainActivity::class.java.name, shadowOf(p).savedIntent.component!!.className)
        val overlay = channel.overlays().single()
        assertEquals("New order #9\nCy, 4.20, ", overlay.text.toString())
        // Clicking the overlay starts MainActivity and removes the overlay.
        overlay.performClick()
        assertEquals(MainActivity::class.java.name, opened().component!!.className)
        assertTrue(channel.overlays().isEmpty())
    }

    @Test
    fun answersAndOpensThePermissionSettings() {
        // Robolectric answers false here by default.
        assertEquals(false, channel.call("canUseFullScreenIntent"))
        assertEquals(listOf(true, true), listOf("requestFullScreenIntentPermission", "requestDrawOverApps").map(channel::call))
        for (action in listOf(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)) // last first
            // Each settings intent names the app in a package: URI.
            assertEquals("$action package:vu.iec.yummy", opened().let { "${it.action} ${it.data}" })
    }
}
