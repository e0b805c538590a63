/*
 * Collects the window, per-source lists, global value and namespace of a dropped-log summary in
 * mutable fields. build() then packs them into a LogDroppedSummary.
 */
package collect

import metrics.LogDroppedSummary

class LogAccumulator(val kind: Int) {
    var window: Any? = null
    var sources: MutableList<Any?> = ArrayList()
    var global: Any? = null
    var namespace: String = ""

    fun build() = LogDroppedSummary(window, sources, global, namespace)
}
