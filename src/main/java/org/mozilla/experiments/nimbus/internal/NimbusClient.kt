/*
 * Exposes a native experiment client to Kotlin by forwarding each interface method to a matching
 * function in _UniFFILib, with this object's pointer and the converted arguments. Every method
 * takes the same path: callWithPointer supplies the pointer as it, and rustCallWithError gives the
 * native function a _status out-parameter, so failures reported there surface as the
 * NimbusException that @Throws declares. Arguments are lowered to FFI values inside the call, and
 * results are lifted back into Kotlin types in the trailing let, after callWithPointer has
 * returned. The native object stays in use until freeRustArcPtr releases it, and two factory
 * methods return helper objects built on new native pointers.
 */
package org.mozilla.experiments.nimbus.internal

import org.mozilla.experiments.nimbus.*
import com.sun.jna.Pointer
import org.json.JSONObject

class NimbusClient: FFIObject, NimbusClientInterface {

    /**
     * Builds the native client from the app context, database path, optional remote settings
     * config and randomization units, then passes the returned pointer on to the pointer
     * constructor; if the native call fails, NimbusException is thrown and the caller gets no
     * instance.
     */
    constructor(
        appCtx: AppContext, 
        dbpath: String, 
        remoteSettingsConfig: RemoteSettingsConfig?, 
        availableRandomizationUnits: AvailableRandomizationUnits) :
        this(rustCallWithError(NimbusException) { _status ->
    _UniFFILib.INSTANCE.nimbus_302d_NimbusClient_new(
        appCtx.lower(), 
        FfiConverterString.lower(dbpath), 
        FfiConverterOptionalTypeRemoteSettingsConfig.lower(remoteSettingsConfig), 
        availableRandomizationUnits.lower(),_status)
})
    

    /**
     * Adopts an existing native pointer by handing it to FFIObject, whose pointer property
     * freeRustArcPtr reads directly and callWithPointer passes to each call.
     */
    constructor(pointer: Pointer) : super(pointer)

    // Releases the Rust-side object behind this pointer.
    override protected fun freeRustArcPtr() {
        // Release goes through rustCall instead of rustCallWithError, so no NimbusException is
        // declared here.
        rustCall() { status ->
            _UniFFILib.INSTANCE.ffi_nimbus_302d_NimbusClient_object_free(this.pointer, status)
        }
    }


    @Throws(NimbusException::class)
    override fun `initialize`() =
        callWithPointer {
    // Nothing is lifted here, so the method returns whatever the native function returns,
    // unconverted.
    rustCallWithError(NimbusException) { _status ->
    _UniFFILib.INSTANCE.nimbus_302d_NimbusClient_initialize(it, _status)
}
}


    @Throws(NimbusException::class)
    override fun `getExperimentBranch`(`id`: String): String? =
        callWithPointer {
    rustCallWithError(NimbusException) { _status ->
    _UniFFILib.INSTANCE.nimbus_302d_NimbusClient_get_experiment_branch(it, FfiConverterString.lower(`id`),_status)
}
}.let {
            // The optional-string converter allows a null result, so callers must handle the case
            // where no branch comes back for id.
            FfiConverterOptionalString.lift(it)
    }
    

    @Throws(NimbusException::class)
    override fun `getFeatureConfigVariables`(`featureId`: String): String? =
        callWithPointer {
    rustCallWithError(NimbusException) { _status ->
    _UniFFILib.INSTANCE.nimbus_302d_NimbusClient_get_feature_config_variables(it, FfiConverterString.lower(`featureId`),_status)
}
}.let {
            // As with getExperimentBranch, the variables come back as an optional string, not
            // parsed JSON, and may be null.
            FfiConverterOptionalString.lift(it)
    }
    

    @Throws(NimbusException::class)
    override fun `getExperimentBranches`(`experimentSlug`: String): List<Branch> =
        callWithPointer {
    rustCallWithError(NimbusException) { _status ->
    _UniFFILib.INSTANCE.nimbus_302d_NimbusClient_get_experiment_branches(it, FfiConverterString.lower(`experimentSlug`),_status)
}
}.let {
            // The sequence is lifted into a List<Branch> by the converter for the ExperimentBranch
            // type.
            FfiConverterSequenceTypeExperimentBranch.lift(it)
    }
    

    @Throws(NimbusException::class)
    override fun `getActiveExperiments`(): List<EnrolledExperiment> =
        callWithPointer {
    rustCallWithError(NimbusException) { _status ->
    _UniFFILib.INSTANCE.nimbus_302d_NimbusClient_get_active_experiments(it, _status)
}
}.let {
            FfiConverterSequenceTypeEnrolledExperiment.lift(it)
    }
    

    @Throws(NimbusException::class)
    override fun `getAvailableExperiments`(): List<AvailableExperiment> =
        callWithPointer {
    rustCallWithError(NimbusException) { _status ->
    _UniFFILib.INSTANCE.nimbus_302d_NimbusClient_get_available_experiments(it, _status)
}
}.let {
            FfiConverterSequenceTypeAvailableExperiment.lift(it)
    }
    

    @Throws(NimbusException::class)
    override fun `getGlobalUserParticipation`(): Boolean =
        callWithPointer {
    rustCallWithError(NimbusException) { _status ->
    _UniFFILib.INSTANCE.nimbus_302d_NimbusClient_get_global_user_participation(it, _status)
}
}.let {
            // The raw FFI value is turned into a Kotlin Boolean here; setGlobalUserParticipation
            // lowers its flag with the same converter.
            FfiConverterBoolean.lift(it)
    }
    

    @Throws(NimbusException::class)
    override fun `setGlobalUserParticipation`(`optIn`: Boolean): List<EnrollmentChangeEvent> =
        callWithPointer {
    rustCallWithError(NimbusException) { _status ->
    _UniFFILib.INSTANCE.nimbus_302d_NimbusClient_set_global_user_participation(it, FfiConverterBoolean.lower(`optIn`),_status)
}
}.let {
            // Changing participation can change enrollments, and the resulting change events are
            // lifted into a list.
            FfiConverterSequenceTypeEnrollmentChangeEvent.lift(it)
    }
    

    @Throws(NimbusException::class)
    override fun `updateExperiments`(): List<EnrollmentChangeEvent> =
        callWithPointer {
    rustCallWithError(NimbusException) { _status ->
    _UniFFILib.INSTANCE.nimbus_302d_NimbusClient_update_experiments(it, _status)
}
}.let {
            // Returns the enrollment changes this update produced, lifted the same way as
            // applyPendingExperiments.
            FfiConverterSequenceTypeEnrollmentChangeEvent.lift(it)
    }
    

    @Throws(NimbusException::class)
    override fun `fetchExperiments`() =
        callWithPointer {
    // Like initialize, the native result is returned without lifting.
    rustCallWithError(NimbusException) { _status ->
    _UniFFILib.INSTANCE.nimbus_302d_NimbusClient_fetch_experiments(it, _status)
}
}


    @Throws(NimbusException::class)
    override fun `applyPendingExperiments`(): List<EnrollmentChangeEvent> =
        callWithPointer {
    rustCallWithError(NimbusException) { _status ->
    _UniFFILib.INSTANCE.nimbus_302d_NimbusClient_apply_pending_experiments(it, _status)
}
}.let {
            FfiConverterSequenceTypeEnrollmentChangeEvent.lift(it)
    }
    

    @Throws(NimbusException::class)
    override fun `setExperimentsLocally`(`experimentsJson`: String) =
        callWithPointer {
    // The JSON is handed over as a plain string, so Kotlin does no parsing or validation before
    // the native call.
    rustCallWithError(NimbusException) { _status ->
    _UniFFILib.INSTANCE.nimbus_302d_NimbusClient_set_experiments_locally(it, FfiConverterString.lower(`experimentsJson`),_status)
}
}


    @Throws(NimbusException::class)
    override fun `optInWithBranch`(`experimentSlug`: String, `branch`: String): List<EnrollmentChangeEvent> =
        callWithPointer {
    rustCallWithError(NimbusException) { _status ->
    _UniFFILib.INSTANCE.nimbus_302d_NimbusClient_opt_in_with_branch(it, FfiConverterString.lower(`experimentSlug`), FfiConverterString.lower(`branch`),_status)
}
}.let {
            FfiConverterSequenceTypeEnrollmentChangeEvent.lift(it)
    }
    

    @Throws(NimbusException::class)
    override fun `optOut`(`experimentSlug`: String): List<EnrollmentChangeEvent> =
        callWithPointer {
    rustCallWithError(NimbusException) { _status ->
    _UniFFILib.INSTANCE.nimbus_302d_NimbusClient_opt_out(it, FfiConverterString.lower(`experimentSlug`),_status)
}
}.let {
            FfiConverterSequenceTypeEnrollmentChangeEvent.lift(it)
    }
    

    @Throws(NimbusException::class)
    override fun `resetTelemetryIdentifiers`(`newRandomizationUnits`: AvailableRandomizationUnits): List<EnrollmentChangeEvent> =
        callWithPointer {
    rustCallWithError(NimbusException) { _status ->
    _UniFFILib.INSTANCE.nimbus_302d_NimbusClient_reset_telemetry_identifiers(it, `newRandomizationUnits`.lower(),_status)
}
}.let {
            FfiConverterSequenceTypeEnrollmentChangeEvent.lift(it)
    }
    

    @Throws(NimbusException::class)
    override fun `createTargetingHelper`(`additionalContext`: JSONObject?): NimbusTargetingHelper =
        callWithPointer {
    // additionalContext may be null; the optional JSON converter lowers it either way.
    rustCallWithError(NimbusException) { _status ->
    _UniFFILib.INSTANCE.nimbus_302d_NimbusClient_create_targeting_helper(it, FfiConverterOptionalTypeJsonObject.lower(`additionalContext`),_status)
}
}.let {
            // The returned native pointer is wrapped directly in a NimbusTargetingHelper without a
            // converter, giving it its own native object.
            NimbusTargetingHelper(it)
    }
    

    @Throws(NimbusException::class)
    override fun `createStringHelper`(`additionalContext`: JSONObject?): NimbusStringHelper =
        callWithPointer {
    rustCallWithError(NimbusException) { _status ->
    _UniFFILib.INSTANCE.nimbus_302d_NimbusClient_create_string_helper(it, FfiConverterOptionalTypeJsonObject.lower(`additionalContext`),_status)
}
}.let {
            // As with createTargetingHelper, the raw pointer goes straight into the helper's
            // constructor.
            NimbusStringHelper(it)
    }
    

    

}
