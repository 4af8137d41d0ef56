/*
 * Exercises the experiment client end to end against a real database directory. Experiments are
 * staged locally or fetched from a file-based server layout, applied, queried, opted into or out
 * of, and reset. The helpers build on each other: client makes an initialized client over a path,
 * enrolled stages twoExperiments and applies them, and server writes the same JSON where a
 * settings server would serve records. Most assertions compare ordered lists of (slug, change)
 * pairs, so the event order the native library returns is part of what is tested.
 */
package org.mozilla.experiments.nimbus

import java.io.File
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.mozilla.experiments.nimbus.EnrollmentChangeEventType.Disqualification
import org.mozilla.experiments.nimbus.EnrollmentChangeEventType.Enrollment
import org.mozilla.experiments.nimbus.EnrollmentChangeEventType.Unenrollment
import org.mozilla.experiments.nimbus.internal.NimbusClient

class NimbusClientTest {
    /**
     * JUnit supplies a new directory for each test, so persisted state lasts only within one test.
     */
    @TempDir lateinit var dir: File

    private fun branch(slug: String, ratio: Int, title: String) =
        """{"slug": "$slug", "ratio": $ratio, "feature": {"featureId": "home", "enabled": true, "value": {"title": "$title"}}}"""

    /**
     * exp-a splits evenly between two branches with different titles, every client lands in
     * exp-b's always branch because never has ratio 0, and exp-paused never enrolls.
     */
    private val twoExperiments = """{"data": [
        {"slug": "exp-a", "branches": [${branch("control", 1, "A")}, ${branch("treatment", 1, "B")}]},
        {"slug": "exp-b", "branches": [{"slug": "never", "ratio": 0}, {"slug": "always", "ratio": 3}]},
        {"slug": "exp-paused", "isEnrollmentPaused": true, "branches": [{"slug": "only", "ratio": 1}]}]}"""

    /**
     * Passing serverUrl adds a remote config for collection experiments in bucket main; without
     * it, fetching fails as the last test shows.
     */
    private fun client(id: String = "client-1", path: File = dir, serverUrl: String? = null) = NimbusClient(
        AppContext("app", "1.0", null, null, null, null, "en-US", "linux", null, null, null),
        path.path,
        serverUrl?.let { RemoteSettingsConfig(it, "main", "experiments") },
        AvailableRandomizationUnits(id, 0)
    ).apply { initialize() }

    private fun enrolled(id: String = "client-1", path: File = dir) =
        client(id, path).apply { setExperimentsLocally(twoExperiments); applyPendingExperiments() }

    private fun server(): String {
        val records = File(dir, "server/v1/buckets/main/collections/experiments/records")
        records.parentFile.mkdirs()
        records.writeText(twoExperiments)
        return "file://${dir.path}/server"
    }

    /**
     * Reduces events to (slug, change) pairs so assertions ignore enrollment ids, which differ for
     * each enrollment.
     */
    private fun List<EnrollmentChangeEvent>.changes() = map { it.experimentSlug to it.change }

    @Test
    fun `a second client on the same path sees the first one's enrollments`() {
        val first = enrolled()
        // The second client opens the same directory without applying anything, so equal results
        // show that enrollments are persisted rather than held in memory.
        assertEquals(first.getActiveExperiments(), client(path = dir).getActiveExperiments())
        assertEquals(2, first.getActiveExperiments().size)
    }

    @Test
    fun `local experiments stay pending until applied, then enroll by ratio but not when paused`() {
        val nimbus = client()
        nimbus.setExperimentsLocally(twoExperiments)
        assertEquals(emptyList<AvailableExperiment>(), nimbus.getAvailableExperiments())
        val events = nimbus.applyPendingExperiments()
        // exp-paused yields no event, and events follow the order of the JSON.
        assertEquals(listOf("exp-a" to Enrollment, "exp-b" to Enrollment), events.changes())
        assertEquals("always", nimbus.getExperimentBranch("exp-b"))
        assertNull(nimbus.getExperimentBranch("exp-paused"))
        assertNotEquals(events[0].enrollmentId, events[1].enrollmentId)
        // A second apply with nothing newly staged reports no changes.
        assertEquals(emptyList<EnrollmentChangeEvent>(), nimbus.applyPendingExperiments())
    }

    @Test
    fun `a vanished branch disqualifies and a vanished experiment unenrolls`() {
        val nimbus = enrolled()
        val kept = nimbus.getExperimentBranch("exp-a")
        // The new data drops exp-b entirely and gives exp-a only a branch the client was not in.
        nimbus.setExperimentsLocally("""{"data": [{"slug": "exp-a", "branches": [{"slug": "other"}]}]}""")
        val events = nimbus.applyPendingExperiments()
        // The unenrollment of exp-b comes before the disqualification of exp-a, and the
        // disqualification names the old branch.
        assertEquals(listOf("exp-b" to Unenrollment, "exp-a" to Disqualification), events.changes())
        assertEquals(kept, events[1].branchSlug)
    }

    @Test
    fun `the branch follows the client id`() {
        // Eight ids, each in its own directory, reach both exp-a branches; repeating id-1 in a
        // fresh directory draws the same branch, so assignment follows the id and not stored
        // state.
        val branches = (1..8).map { enrolled("id-$it", File(dir, "$it")).getExperimentBranch("exp-a") }
        assertEquals(setOf("control", "treatment"), branches.toSet())
        assertEquals(branches[0], enrolled("id-1", File(dir, "again")).getExperimentBranch("exp-a"))
    }

    @Test
    fun `experiments fetched from the server are applied by update`() {
        val nimbus = client(serverUrl = server())
        nimbus.fetchExperiments()
        // Fetching only stages experiments, as setExperimentsLocally does; nothing is available
        // until apply.
        assertEquals(emptyList<AvailableExperiment>(), nimbus.getAvailableExperiments())
        nimbus.applyPendingExperiments()
        // All three experiments count as available, the paused one included.
        assertEquals(3, nimbus.getAvailableExperiments().size)
        // updateExperiments on a fresh directory fetches and applies at once, returning the same
        // two enrollments.
        assertEquals(listOf("exp-a" to Enrollment, "exp-b" to Enrollment), client(path = File(dir, "u"), serverUrl = server()).updateExperiments().changes())
    }

    @Test
    fun `enrollments, branches and feature variables`() {
        val nimbus = enrolled()
        val branch = nimbus.getExperimentBranch("exp-a")!!
        // Active experiments come in JSON order with the drawn branch; exp-b always lands in
        // always.
        assertEquals(listOf(EnrolledExperiment("exp-a", branch), EnrolledExperiment("exp-b", "always")), nimbus.getActiveExperiments())
        assertEquals(listOf("exp-a", "exp-b", "exp-paused"), nimbus.getAvailableExperiments().map { it.slug })
        assertEquals(Branch("control", 1, FeatureConfig("home", true)), nimbus.getExperimentBranches("exp-a")[0])
        // A branch declared without a feature reports a null feature.
        assertEquals(Branch("never", 0, null), nimbus.getExperimentBranches("exp-b")[0])
        val title = if (branch == "control") "A" else "B"
        // Feature variables come back as the JSON text of the drawn branch's value, so control
        // gives title A and treatment gives B.
        assertEquals(JSONObject("""{"title": "$title"}""").toString(), nimbus.getFeatureConfigVariables("home"))
        // An unknown feature id or experiment slug gives null rather than an exception.
        assertNull(nimbus.getFeatureConfigVariables("unknown"))
        assertNull(nimbus.getExperimentBranch("unknown"))
    }

    @Test
    fun `opting in switches branch, opting out unenrolls and stays out`() {
        val nimbus = enrolled()
        val other = if (nimbus.getExperimentBranch("exp-a") == "control") "treatment" else "control"
        // Switching branch is reported as an unenrollment followed by a new enrollment of the same
        // experiment.
        assertEquals(listOf("exp-a" to Unenrollment, "exp-a" to Enrollment), nimbus.optInWithBranch("exp-a", other).changes())
        assertEquals(other, nimbus.getExperimentBranch("exp-a"))
        assertEquals(listOf("exp-b" to Unenrollment), nimbus.optOut("exp-b").changes())
        // The opt-out holds through a later apply: exp-b is not re-enrolled even though it is
        // still staged.
        assertEquals(emptyList<EnrollmentChangeEvent>(), nimbus.applyPendingExperiments())
        // Opting back in may pick a branch whose ratio is 0.
        assertEquals(listOf("exp-b" to Enrollment), nimbus.optInWithBranch("exp-b", "never").changes())
    }

    @Test
    fun `participation off ends every enrollment until it is on again`() {
        val nimbus = enrolled()
        // Both enrollments end in JSON order, a later apply enrolls nothing, and turning
        // participation back on re-enrolls both and returns those events directly.
        assertEquals(listOf("exp-a" to Unenrollment, "exp-b" to Unenrollment), nimbus.setGlobalUserParticipation(false).changes())
        assertFalse(nimbus.getGlobalUserParticipation())
        assertEquals(emptyList<EnrollmentChangeEvent>(), nimbus.applyPendingExperiments())
        assertEquals(listOf("exp-a" to Enrollment, "exp-b" to Enrollment), nimbus.setGlobalUserParticipation(true).changes())
    }

    @Test
    fun `new identifiers end every enrollment and the next apply enrolls afresh`() {
        val nimbus = enrolled()
        val before = nimbus.getActiveExperiments()
        val ended = nimbus.resetTelemetryIdentifiers(AvailableRandomizationUnits("client-2", 0))
        // Resetting identifiers unenrolls everything and leaves the active list empty until the
        // next apply.
        assertEquals(listOf("exp-a" to Unenrollment, "exp-b" to Unenrollment), ended.changes())
        assertEquals(emptyList<EnrolledExperiment>(), nimbus.getActiveExperiments())
        val again = nimbus.applyPendingExperiments()
        assertEquals(listOf("exp-a" to Enrollment, "exp-b" to Enrollment), again.changes())
        // Re-enrollment issues new enrollment ids.
        assertNotEquals(ended.map { it.enrollmentId }, again.map { it.enrollmentId })
        // Only counts are compared, since the new client id may draw a different exp-a branch.
        assertEquals(before.size, nimbus.getActiveExperiments().size)
    }

    @Test
    fun `native objects are released once, and use after destroy fails`() {
        val nimbus = client()
        val helpers = listOf(nimbus.createTargetingHelper(JSONObject("""{"locale": "en"}""")), nimbus.createStringHelper(null))
        helpers.forEach { it.destroy() }
        // A second destroy of the same helper throws IllegalStateException, as does any client
        // call after destroy.
        assertThrows<IllegalStateException> { helpers[0].destroy() }
        nimbus.destroy()
        assertThrows<IllegalStateException> { nimbus.getActiveExperiments() }
    }

    @Test
    fun `failures reach the caller as their NimbusException with the message`() {
        val nimbus = enrolled()
        // Each failure arrives as the NimbusException subclass for its variant, with the native
        // message intact.
        assertThrows<NimbusException.JSONError> { nimbus.setExperimentsLocally("not json") }
        val format = assertThrows<NimbusException.InvalidExperimentFormat> { nimbus.setExperimentsLocally("""{"data": [{"slug": "x"}]}""") }
        assertEquals("an experiment has no slug or no branches", format.message)
        assertEquals("no experiment nope", assertThrows<NimbusException.NoSuchExperiment> { nimbus.getExperimentBranches("nope") }.message)
        assertThrows<NimbusException.NoSuchExperiment> { nimbus.optInWithBranch("nope", "a") }
        assertEquals("no branch b in experiment exp-a", assertThrows<NimbusException.NoSuchBranch> { nimbus.optInWithBranch("exp-a", "b") }.message)
        // This client has no server URL, so fetching fails with the message checked here.
        assertEquals("no server config", assertThrows<NimbusException.RequestError> { nimbus.fetchExperiments() }.message)
        assertThrows<NimbusException.RequestError> { client(path = File(dir, "s"), serverUrl = "file://${dir.path}/missing").updateExperiments() }
        // A JSON array in nimbus.json inside the database directory makes the next client on that
        // directory fail while opening.
        File(dir, "nimbus.json").writeText("[]")
        assertThrows<NimbusException.InvalidPersistedData> { client() }
    }
}
