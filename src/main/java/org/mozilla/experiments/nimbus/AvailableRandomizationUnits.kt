/*
 * Holds identifiers offered for enrollment randomization and moves them through a RustBuffer. lift
 * and read decode it, and lower and write encode it. The layout is the optional clientId followed
 * by the dummy byte, and read and write must keep that order.
 */
package org.mozilla.experiments.nimbus

import java.nio.ByteBuffer

/**
 * A class containing the random unit identifiers that are available to be used for enrollment
 * randomization.
 */
data class AvailableRandomizationUnits (
        val clientId: String?,
        val dummy: Byte
    ) {

    companion object {
        internal fun lift(rbuf: RustBuffer.ByValue): AvailableRandomizationUnits {
            return liftFromRustBuffer(rbuf) { buf -> read(buf) }
        }
        internal fun read(buf: ByteBuffer): AvailableRandomizationUnits {
            return AvailableRandomizationUnits(
                readOptionalstring(buf),
                read(Byte, buf)
            )
        }
    }
    internal fun lower(): RustBuffer.ByValue {
        return lowerIntoRustBuffer(this) { v, buf -> v.write(buf) }
    }
    internal fun write(buf: RustBufferBuilder) {
        // clientId may be null, so it goes through the optional-string writer.
        writeOptionalstring(clientId, buf)
        write(dummy, buf)
    }
}
