/*
 * Carries an available experiment across the native boundary. lift reads one from a native buffer
 * and then frees it. read decodes the slug as a length-prefixed string followed by a
 * count-prefixed branch list, and write emits the same layout.
 */
package org.mozilla.experiments.nimbus

import java.nio.ByteBuffer
import org.mozilla.experiments.nimbus.internal.FfiConverterSequenceTypeExperimentBranch

data class AvailableExperiment (
    val slug: String,
    val branches: List<Branch>
    ) {
    companion object {
        internal fun lift(rbuf: RustBuffer.ByValue): AvailableExperiment {
            return liftFromRustBuffer(rbuf) { buf -> read(buf) }
        }

        internal fun read(buf: ByteBuffer): AvailableExperiment {
            return AvailableExperiment(
                read(String, buf),
                FfiConverterSequenceTypeExperimentBranch.read(buf)
            )
        }
    }

    internal fun write(buf: RustBufferBuilder) {
        write(slug, buf)
        buf.putInt(branches.size)
        branches.forEach { it.write(buf) }
    }
}
