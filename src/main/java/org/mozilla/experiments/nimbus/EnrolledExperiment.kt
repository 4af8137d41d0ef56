/*
 * Holds one active enrollment, decoded from a native buffer as two length-prefixed strings: the
 * experiment slug, then the branch slug.
 */
package org.mozilla.experiments.nimbus

import java.nio.ByteBuffer

data class EnrolledExperiment (
    val slug: String,
    val branchSlug: String
    ) {
    companion object {
        internal fun lift(rbuf: RustBuffer.ByValue): EnrolledExperiment {
            return liftFromRustBuffer(rbuf) { buf -> read(buf) }
        }

        internal fun read(buf: ByteBuffer): EnrolledExperiment {
            return EnrolledExperiment(
                read(String, buf),
                read(String, buf)
            )
        }
    }
}
