/*
 * Runs the experiment client once, the way an app would. It builds a client over a new temporary
 * database directory and loads experiments from either a settings server or a local JSON file. It
 * then applies them, records each resulting enrollment change as a telemetry event and prints it,
 * and prints every active experiment with its feature variables. A NimbusException anywhere on
 * that path is printed and ends the process with status 1; other exceptions are not caught here.
 */
package org.mozilla.experiments.nimbus.example

import java.io.File
import java.nio.file.Files
import org.mozilla.experiments.nimbus.AppContext
import org.mozilla.experiments.nimbus.AvailableRandomizationUnits
import org.mozilla.experiments.nimbus.EnrollmentChangeEventType
import org.mozilla.experiments.nimbus.GleanMetrics.NimbusEvents
import org.mozilla.experiments.nimbus.NimbusException
import org.mozilla.experiments.nimbus.RemoteSettingsConfig
import org.mozilla.experiments.nimbus.internal.NimbusClient
import kotlin.system.exitProcess

/**
 * Plays the app's part. Arguments: an experiments JSON file or a settings-server URL, then a client id.
 */
fun main(args: Array<String>) {
    try {
        enrollAndReport(args[0], args[1])
    } catch (e: NimbusException) {
        System.err.println(e)
        exitProcess(1)
    }
}

fun enrollAndReport(source: String, clientId: String) {
    // Any source containing :// counts as a server location; anything else is read as a file path
    // and goes to setExperimentsLocally.
    val fromServer = source.contains("://")
    // The database directory is new on each run, so no enrollment carries over from an earlier run
    // and every applied experiment enrolls afresh.
    val nimbus = NimbusClient(
        AppContext("org.mozilla.experiments.example", "1.0", null, null, null, null, null, null, null, null, null),
        Files.createTempDirectory("nimbus-example").toString(),
        if (fromServer) RemoteSettingsConfig(source, "main", "experiments") else null,
        AvailableRandomizationUnits(clientId, 0)
    )
    nimbus.initialize()
    // Either path only stages experiments; the tests show nothing is enrolled until
    // applyPendingExperiments runs below.
    if (fromServer) nimbus.fetchExperiments() else nimbus.setExperimentsLocally(File(source).readText())
    for (event in nimbus.applyPendingExperiments()) {
        val (branch, id, slug) = Triple(event.branchSlug, event.enrollmentId, event.experimentSlug)
        // The when covers all three change types, so each event is recorded under exactly one
        // metric, and apply hands back that metric so its newest event can be printed.
        val metric = when (event.change) {
            EnrollmentChangeEventType.Enrollment ->
                NimbusEvents.enrollment.apply { record(NimbusEvents.EnrollmentExtra(branch, id, slug)) }
            EnrollmentChangeEventType.Unenrollment ->
                NimbusEvents.unenrollment.apply { record(NimbusEvents.UnenrollmentExtra(branch, id, slug)) }
            EnrollmentChangeEventType.Disqualification ->
                NimbusEvents.disqualification.apply { record(NimbusEvents.DisqualificationExtra(branch, id, slug)) }
        }
        println("event: ${metric.recordedEvents().last()}")
    }
    for (experiment in nimbus.getActiveExperiments()) {
        // first throws NoSuchElementException if no branch carries the enrolled branch slug;
        // feature is null for a branch declared without one, as exp-b's branches are in the tests.
        val feature = nimbus.getExperimentBranches(experiment.slug).first { it.slug == experiment.branchSlug }.feature
        val variables = feature?.let { "${it.featureId} ${nimbus.getFeatureConfigVariables(it.featureId)}" }
        println("active: ${experiment.slug} branch ${experiment.branchSlug}, feature ${variables ?: "none"}")
    }
    // Releases the native client; the tests show any call on it afterwards throws
    // IllegalStateException.
    nimbus.destroy()
}
