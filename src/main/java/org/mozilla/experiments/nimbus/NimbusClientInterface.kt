/*
 * Declares the operations of an experiment client. It covers setup, reading the active and
 * available experiments, their branches and feature variables, and changing global participation
 * or a single experiment's enrollment. It also covers loading experiment data, either by fetching
 * it or from a JSON string, and applying it. Six of the methods return the EnrollmentChangeEvent
 * list for the changes they make.
 */
package org.mozilla.experiments.nimbus

import org.json.JSONObject

interface NimbusClientInterface {
    fun initialize()
    fun getExperimentBranch(id: String): String?
    fun getFeatureConfigVariables(featureId: String): String?
    fun getExperimentBranches(experimentSlug: String): List<Branch>
    fun getActiveExperiments(): List<EnrolledExperiment>
    fun getAvailableExperiments(): List<AvailableExperiment>
    fun getGlobalUserParticipation(): Boolean
    fun setGlobalUserParticipation(optIn: Boolean): List<EnrollmentChangeEvent>
    fun updateExperiments(): List<EnrollmentChangeEvent>
    fun fetchExperiments()
    fun applyPendingExperiments(): List<EnrollmentChangeEvent>
    fun setExperimentsLocally(experimentsJson: String)
    fun optInWithBranch(experimentSlug: String, branch: String): List<EnrollmentChangeEvent>
    fun optOut(experimentSlug: String): List<EnrollmentChangeEvent>
    fun resetTelemetryIdentifiers(newRandomizationUnits: AvailableRandomizationUnits): List<EnrollmentChangeEvent>
    /**
     * additionalContext is nullable, so both helper factories can be called without extra JSON
     * context.
     */
    fun createTargetingHelper(additionalContext: JSONObject?): NimbusTargetingHelper
    fun createStringHelper(additionalContext: JSONObject?): NimbusStringHelper
}
