// Stand-in for the telemetry library, which can't be had here: only what GleanMetrics/ calls.
// Events are kept in memory instead of being sent in a ping.
package mozilla.telemetry.glean.private

interface EventExtras {
    // Indices into the metric's allowed extra keys, and their values.
    fun toFfiExtra(): Pair<IntArray, List<String>>
}

enum class Lifetime { Ping }

enum class NoExtraKeys

data class RecordedEvent(val category: String, val name: String, val extra: Map<String, String>)

class EventMetricType<K, E : EventExtras>(
    private val disabled: Boolean,
    private val category: String,
    private val lifetime: Lifetime,
    private val name: String,
    private val sendInPings: List<String>,
    private val allowedExtraKeys: List<String>
) {
    private val events = mutableListOf<RecordedEvent>()

    fun record(extra: E? = null) {
        if (disabled) return
        val (keys, values) = extra?.toFfiExtra() ?: (IntArray(0) to emptyList())
        events.add(RecordedEvent(category, name, keys.indices.associate { allowedExtraKeys[keys[it]] to values[it] }))
    }

    fun recordedEvents(): List<RecordedEvent> = events.toList()
}
