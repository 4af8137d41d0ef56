/*
 * Checks that recorded telemetry events keep only the extras that were given, each under its
 * allowed key, read back through recordedEvents.
 */
package org.mozilla.experiments.nimbus

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.mozilla.experiments.nimbus.GleanMetrics.NimbusEvents

class NimbusEventsTest {
    @Test
    fun `an event keeps the extras that were set, under their allowed keys`() {
        NimbusEvents.enrollment.record(NimbusEvents.EnrollmentExtra(branch = "a", experiment = "x"))
        // enrollmentId is reported under the key enrollment_id, so property names and extra keys
        // need not match.
        NimbusEvents.unenrollment.record(NimbusEvents.UnenrollmentExtra(enrollmentId = "id-1"))
        assertEquals(mapOf("branch" to "a", "experiment" to "x"), NimbusEvents.enrollment.recordedEvents().last().extra)
        assertEquals(mapOf("enrollment_id" to "id-1"), NimbusEvents.unenrollment.recordedEvents().last().extra)
    }
}
