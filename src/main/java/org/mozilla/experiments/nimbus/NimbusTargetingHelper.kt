package org.mozilla.experiments.nimbus

import com.sun.jna.Pointer

/**
 * A native object made by NimbusClient.createTargetingHelper; destroy() releases it.
 */
class NimbusTargetingHelper(pointer: Pointer) : FFIObject(pointer) {
    override fun freeRustArcPtr() {
        rustCall { status ->
            _UniFFILib.INSTANCE.ffi_nimbus_302d_NimbusTargetingHelper_object_free(this.pointer, status)
        }
    }
}
