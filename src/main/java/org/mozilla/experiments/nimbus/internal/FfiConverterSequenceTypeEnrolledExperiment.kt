/*
 * Decodes the active-enrollment list from a native buffer as a 32-bit count followed by that many
 * EnrolledExperiment records read back to back; lift frees the buffer afterwards.
 */
package org.mozilla.experiments.nimbus.internal

import org.mozilla.experiments.nimbus.*
import java.nio.ByteBuffer

public object FfiConverterSequenceTypeEnrolledExperiment {
    internal fun lift(rbuf: RustBuffer.ByValue): List<EnrolledExperiment> {
        return liftFromRustBuffer(rbuf, { buf -> read(buf) })
    }

    internal fun read(buf: ByteBuffer): List<EnrolledExperiment> {
        val len = buf.getInt()
        return List(len) {
            EnrolledExperiment.read(buf)
        }
    }
}
