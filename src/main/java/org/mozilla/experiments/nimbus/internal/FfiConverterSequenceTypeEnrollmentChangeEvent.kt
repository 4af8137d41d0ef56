/*
 * Decodes the enrollment changes that native calls return as a 32-bit count followed by that many
 * EnrollmentChangeEvent records in sequence; lift frees the buffer once read.
 */
package org.mozilla.experiments.nimbus.internal

import org.mozilla.experiments.nimbus.*
import java.nio.ByteBuffer

public object FfiConverterSequenceTypeEnrollmentChangeEvent {
    internal fun lift(rbuf: RustBuffer.ByValue): List<EnrollmentChangeEvent> {
        return liftFromRustBuffer(rbuf, { buf -> read(buf) })
    }

    internal fun read(buf: ByteBuffer): List<EnrollmentChangeEvent> {
        val len = buf.getInt()
        return List(len) {
            EnrollmentChangeEvent.read(buf)
        }
    }
}
