/*
 * Four Nimbus lifecycle events are declared here as Glean event metrics in the "nimbus_events"
 * category, each paired with an extras class that carries optional branch, enrollment id and
 * experiment strings. When an event is recorded with an extras object, its toFfiExtra turns the
 * set fields into two parallel lists: integer key positions and string values. Those positions
 * refer to the allowed extra key list given to the matching metric, so the field checks and that
 * list must stay in the same order. Each metric is created on first access and is sent in the
 * "events" ping with ping lifetime.
 */
package org.mozilla.experiments.nimbus.GleanMetrics

import mozilla.telemetry.glean.private.EventExtras
import mozilla.telemetry.glean.private.EventMetricType
import mozilla.telemetry.glean.private.Lifetime
import mozilla.telemetry.glean.private.NoExtraKeys

object NimbusEvents {
    /**
     * All three fields default to null, so callers may set any subset of them.
     */
    data class EnrollmentExtra(
        val branch: String? = null,
        val enrollmentId: String? = null,
        val experiment: String? = null,
    ) : EventExtras {
        // Keys are indices into the metric's allowed extra keys; unset extras are skipped.
        override fun toFfiExtra(): Pair<IntArray, List<String>> {
            // Both lists grow together, so position i in keys names the extra whose value sits at
            // position i in values. For example, EnrollmentExtra(branch = "a", experiment = "x")
            // gives ([0, 2], ["a", "x"]).
            val keys = mutableListOf<Int>()
            val values = mutableListOf<String>()
            if (branch != null) {
                keys.add(0)
                values.add(branch)
            }
            if (enrollmentId != null) {
                keys.add(1)
                values.add(enrollmentId)
            }
            if (experiment != null) {
                keys.add(2)
                values.add(experiment)
            }
            // If every field is null, the result is an empty array paired with an empty list.
            return keys.toIntArray().to(values)
        }
    }

    /**
     * This has the same layout and key positions as EnrollmentExtra, so unenrollment extras map to
     * the same three key names.
     */
    data class UnenrollmentExtra(
        val branch: String? = null,
        val enrollmentId: String? = null,
        val experiment: String? = null,
    ) : EventExtras {
        // Keys are indices into the metric's allowed extra keys; unset extras are skipped.
        override fun toFfiExtra(): Pair<IntArray, List<String>> {
            val keys = mutableListOf<Int>()
            val values = mutableListOf<String>()
            if (branch != null) {
                keys.add(0)
                values.add(branch)
            }
            if (enrollmentId != null) {
                keys.add(1)
                values.add(enrollmentId)
            }
            if (experiment != null) {
                keys.add(2)
                values.add(experiment)
            }
            return keys.toIntArray().to(values)
        }
    }

    /**
     * The fields are checked in the same order, so a disqualification extra with only enrollmentId
     * set yields ([1], [enrollmentId]).
     */
    data class DisqualificationExtra(
        val branch: String? = null,
        val enrollmentId: String? = null,
        val experiment: String? = null,
    ) : EventExtras {
        // Keys are indices into the metric's allowed extra keys; unset extras are skipped.
        override fun toFfiExtra(): Pair<IntArray, List<String>> {
            val keys = mutableListOf<Int>()
            val values = mutableListOf<String>()
            if (branch != null) {
                keys.add(0)
                values.add(branch)
            }
            if (enrollmentId != null) {
                keys.add(1)
                values.add(enrollmentId)
            }
            if (experiment != null) {
                keys.add(2)
                values.add(experiment)
            }
            return keys.toIntArray().to(values)
        }
    }

    /**
     * Key positions here must keep matching the list given to the exposure metric, just as in the
     * other extras classes.
     */
    data class ExposureExtra(
        val branch: String? = null,
        val enrollmentId: String? = null,
        val experiment: String? = null,
    ) : EventExtras {
        // Keys are indices into the metric's allowed extra keys; unset extras are skipped.
        override fun toFfiExtra(): Pair<IntArray, List<String>> {
            val keys = mutableListOf<Int>()
            val values = mutableListOf<String>()
            if (branch != null) {
                keys.add(0)
                values.add(branch)
            }
            if (enrollmentId != null) {
                keys.add(1)
                values.add(enrollmentId)
            }
            if (experiment != null) {
                keys.add(2)
                values.add(experiment)
            }
            return keys.toIntArray().to(values)
        }
    }

    /**
     * JvmName makes Java callers use enrollment() instead of getEnrollment().
     */
    @get:JvmName("enrollment")
    val enrollment: EventMetricType<NoExtraKeys, EnrollmentExtra> by lazy {
        // The extra key list ("branch", "enrollment_id", "experiment") gives the order behind
        // positions 0, 1 and 2 in EnrollmentExtra.toFfiExtra.
        EventMetricType<NoExtraKeys, EnrollmentExtra>(
            false, "nimbus_events", Lifetime.Ping, "enrollment", listOf("events"), listOf("branch", "enrollment_id", "experiment")
        )
    }

    @get:JvmName("unenrollment")
    val unenrollment: EventMetricType<NoExtraKeys, UnenrollmentExtra> by lazy {
        // This uses the same category, lifetime, ping and extra key order as enrollment; only the
        // event name differs.
        EventMetricType<NoExtraKeys, UnenrollmentExtra>(
            false, "nimbus_events", Lifetime.Ping, "unenrollment", listOf("events"), listOf("branch", "enrollment_id", "experiment")
        )
    }

    @get:JvmName("disqualification")
    val disqualification: EventMetricType<NoExtraKeys, DisqualificationExtra> by lazy {
        // Reordering this extra key list without changing DisqualificationExtra would attach
        // values to the wrong key names.
        EventMetricType<NoExtraKeys, DisqualificationExtra>(
            false, "nimbus_events", Lifetime.Ping, "disqualification", listOf("events"), listOf("branch", "enrollment_id", "experiment")
        )
    }

    @get:JvmName("exposure")
    val exposure: EventMetricType<NoExtraKeys, ExposureExtra> by lazy {
        // The lazy delegate builds this metric once, on first access, and every later read returns
        // that same instance.
        EventMetricType<NoExtraKeys, ExposureExtra>(
            false, "nimbus_events", Lifetime.Ping, "exposure", listOf("events"), listOf("branch", "enrollment_id", "experiment")
        )
    }
}
