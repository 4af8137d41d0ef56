// Stand-in for the telemetry library, which can't be had here: only what GleanMetrics/ calls.
package mozilla.telemetry.glean

data class BuildInfo(val versionCode: String, val versionName: String)
