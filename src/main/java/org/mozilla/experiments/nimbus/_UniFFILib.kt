/*
 * Declares the native entry points that JNA binds. Each one takes a status structure that rustCall
 * or rustCallWithError inspects after the call returns. Values that are not plain pointers or
 * bytes travel as serialized RustBuffers: arguments are lowered with lowerIntoRustBuffer, and
 * results are lifted with liftFromRustBuffer or a converter. Object constructors return a raw
 * Pointer, which the wrapping class later frees through the matching object_free function.
 */
package org.mozilla.experiments.nimbus

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * The native library, libnimbus.so, found on JNA's library path.
 */
@Suppress("FunctionName", "ClassName")
internal interface _UniFFILib : Library {
    companion object {
        /**
         * lazy defers loading until INSTANCE is first used, so a missing library surfaces at that
         * point as JNA's UnsatisfiedLinkError rather than when the class loads.
         */
        internal val INSTANCE: _UniFFILib by lazy { Native.load("nimbus", _UniFFILib::class.java) }
    }

    /**
     * lowerIntoRustBuffer calls this with encoded bytes, and liftFromRustBuffer calls
     * rustbuffer_free once a result buffer is decoded.
     */
    fun ffi_nimbus_302d_rustbuffer_from_bytes(bytes: ForeignBytes.ByValue, status: InternalError.ByReference): RustBuffer.ByValue
    fun ffi_nimbus_302d_rustbuffer_free(buf: RustBuffer.ByValue, status: InternalError.ByReference)

    /**
     * The returned Pointer is the client handle that every NimbusClient function below takes as
     * ptr.
     */
    fun nimbus_302d_NimbusClient_new(appCtx: RustBuffer.ByValue, dbpath: RustBuffer.ByValue, remoteSettingsConfig: RustBuffer.ByValue, availableRandomizationUnits: RustBuffer.ByValue, status: InternalError.ByReference): Pointer
    fun ffi_nimbus_302d_NimbusClient_object_free(ptr: Pointer, status: InternalError.ByReference)
    fun nimbus_302d_NimbusClient_initialize(ptr: Pointer, status: InternalError.ByReference)
    fun nimbus_302d_NimbusClient_get_experiment_branch(ptr: Pointer, id: RustBuffer.ByValue, status: InternalError.ByReference): RustBuffer.ByValue
    fun nimbus_302d_NimbusClient_get_feature_config_variables(ptr: Pointer, featureId: RustBuffer.ByValue, status: InternalError.ByReference): RustBuffer.ByValue
    fun nimbus_302d_NimbusClient_get_experiment_branches(ptr: Pointer, experimentSlug: RustBuffer.ByValue, status: InternalError.ByReference): RustBuffer.ByValue
    fun nimbus_302d_NimbusClient_get_active_experiments(ptr: Pointer, status: InternalError.ByReference): RustBuffer.ByValue
    fun nimbus_302d_NimbusClient_get_available_experiments(ptr: Pointer, status: InternalError.ByReference): RustBuffer.ByValue
    /**
     * Participation travels as a single byte in both directions, the form FfiConverterBoolean
     * lifts and lowers.
     */
    fun nimbus_302d_NimbusClient_get_global_user_participation(ptr: Pointer, status: InternalError.ByReference): Byte
    /**
     * Returns a buffer of enrollment changes; the tests show that turning participation off yields
     * an Unenrollment for each active experiment.
     */
    fun nimbus_302d_NimbusClient_set_global_user_participation(ptr: Pointer, optIn: Byte, status: InternalError.ByReference): RustBuffer.ByValue
    fun nimbus_302d_NimbusClient_update_experiments(ptr: Pointer, status: InternalError.ByReference): RustBuffer.ByValue
    /**
     * Returns nothing. Per the tests, fetched experiments become available only after
     * apply_pending_experiments, while update_experiments fetches and applies in one call and
     * returns the changes.
     */
    fun nimbus_302d_NimbusClient_fetch_experiments(ptr: Pointer, status: InternalError.ByReference)
    fun nimbus_302d_NimbusClient_apply_pending_experiments(ptr: Pointer, status: InternalError.ByReference): RustBuffer.ByValue
    fun nimbus_302d_NimbusClient_set_experiments_locally(ptr: Pointer, experimentsJson: RustBuffer.ByValue, status: InternalError.ByReference)
    fun nimbus_302d_NimbusClient_opt_in_with_branch(ptr: Pointer, experimentSlug: RustBuffer.ByValue, branch: RustBuffer.ByValue, status: InternalError.ByReference): RustBuffer.ByValue
    fun nimbus_302d_NimbusClient_opt_out(ptr: Pointer, experimentSlug: RustBuffer.ByValue, status: InternalError.ByReference): RustBuffer.ByValue
    fun nimbus_302d_NimbusClient_reset_telemetry_identifiers(ptr: Pointer, newRandomizationUnits: RustBuffer.ByValue, status: InternalError.ByReference): RustBuffer.ByValue
    /**
     * Both helper constructors return raw pointers that NimbusTargetingHelper and
     * NimbusStringHelper wrap and release through the two object_free functions at the end.
     */
    fun nimbus_302d_NimbusClient_create_targeting_helper(ptr: Pointer, additionalContext: RustBuffer.ByValue, status: InternalError.ByReference): Pointer
    fun nimbus_302d_NimbusClient_create_string_helper(ptr: Pointer, additionalContext: RustBuffer.ByValue, status: InternalError.ByReference): Pointer
    fun ffi_nimbus_302d_NimbusTargetingHelper_object_free(ptr: Pointer, status: InternalError.ByReference)
    fun ffi_nimbus_302d_NimbusStringHelper_object_free(ptr: Pointer, status: InternalError.ByReference)
}
