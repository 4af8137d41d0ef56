/*
 * Represents a branch with a slug, a ratio and an optional feature config, converted to and from a
 * RustBuffer through lift/read and lower/write. Fields are laid out as slug, ratio, then feature,
 * and read and write share that order.
 */
package org.mozilla.experiments.nimbus

import java.nio.ByteBuffer

data class Branch (
    val slug: String,
    val ratio: Int,
    val feature: FeatureConfig?
    ) {
    companion object {
        internal fun lift(rbuf: RustBuffer.ByValue): Branch {
            return liftFromRustBuffer(rbuf) { buf -> read(buf) }
        }
        internal fun read(buf: ByteBuffer): Branch {
            return Branch(
                read(String, buf),
                read(Int, buf),
                readOptionalRecordFeatureConfig(buf)
            )
        }
    }

    internal fun lower(): RustBuffer.ByValue {
        return lowerIntoRustBuffer(this) { v, buf -> v.write(buf) }
    }
    internal fun write(buf: RustBufferBuilder) {
        write(slug, buf)
        write(ratio, buf)
        writeOptionalRecordFeatureConfig(feature, buf)
    }

}
