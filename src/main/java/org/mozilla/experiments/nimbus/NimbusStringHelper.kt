package org.mozilla.experiments.nimbus

import com.sun.jna.Pointer

/**
 * A native object made by NimbusClient.createStringHelper; destroy() releases it.
 */
class NimbusStringHelper(pointer: Pointer) : FFIObject(pointer) {
    override fun freeRustArcPtr() {
        rustCall { status ->
            _UniFFILib.INSTANCE.ffi_nimbus_302d_NimbusStringHelper_object_free(this.pointer, status)
        }
    }
}
