/*
 * Decodes branch lists as a 32-bit count followed by that many Branch records;
 * AvailableExperiment.read calls read directly within its own buffer.
 */
package org.mozilla.experiments.nimbus.internal

import org.mozilla.experiments.nimbus.*
import java.nio.ByteBuffer

public object FfiConverterSequenceTypeExperimentBranch {
    internal fun lift(rbuf: RustBuffer.ByValue): List<Branch> {
        return liftFromRustBuffer(rbuf, { buf -> read(buf) })
    }

    internal fun read(buf: ByteBuffer): List<Branch> {
        val len = buf.getInt()
        return List(len) {
            Branch.read(buf)
        }
    }
}
