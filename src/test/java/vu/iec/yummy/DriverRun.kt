package vu.iec.yummy

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

// The driver (not a test) runs the file -Dcalls: `method {json args}`, `wait <ms>`, `allowOverlays` (the
// user's yes in settings); prints each reply and what the app did.
@RunWith(RobolectricTestRunner::class)
class DriverRun {
    @Test
    fun run() {
        val channel = Channel()
        val last = HashMap<String, Any?>()
        fun change(what: String, now: Any?) { if (last.put(what, now) != now) println("  $what: $now") }
        fun report() {
            for (i in channel.deliver()) println("  service started: ${i.action} ${i.extras?.run { keySet().associateWith(::getString) } ?: ""}")
            change("notifications", channel.notes().keys)
            change("overlays", channel.overlays().map { it.text.toString().replace("\n", " / ") })
            generateSequence { shadowOf(channel.activity.application).nextStartedActivity }.forEach { println("  opened: ${it.action ?: it.component?.className} ${it.data ?: ""}") }
            change("service stopped itself", channel.service?.let { shadowOf(it.get()).isStoppedBySelf })
        }
        File(System.getProperty("calls", "calls.txt")).forEachLine { line ->
            val (method, args) = line.trim().split(Regex("\\s+"), 2) + ""
            when {
                method == "" || method[0] == '#' -> {}
                method == "wait" -> channel.run(args.toInt()) { report(); false }
                method == "allowOverlays" -> ShadowSettings.setCanDrawOverlays(true)
                else -> {
                    val map = if (args == "") null else JSONObject(args).run { keys().asSequence().associateWith(::get) }
                    println("$method $args".trim() + " -> " + channel.call(method, map))
                    report()
                }
            }
        }
    }
}
