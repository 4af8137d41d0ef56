/*
 * Moves a feature's id and enabled flag to and from the native side as a serialized buffer. lift
 * unpacks a RustBuffer through read, and lower packs one through write.
 */
package org.mozilla.experiments.nimbus

import java.nio.ByteBuffer

data class FeatureConfig (
    val featureId: kotlin.String, 
    val enabled: kotlin.Boolean
) {
    companion object {
        internal fun lift(rbuf: RustBuffer.ByValue): FeatureConfig {
            return liftFromRustBuffer(rbuf) { buf -> FeatureConfig.read(buf) }
        }

        internal fun read(buf: ByteBuffer): FeatureConfig {
            return FeatureConfig(
                String.read(buf),
                Boolean.read(buf)
            )
        }
    }

    internal fun lower(): RustBuffer.ByValue {
        return lowerIntoRustBuffer(this, {v, buf -> v.write(buf)})
    }

    /**
     * Writes the string, then the boolean; read must consume them in this same order, or lift
     * would misparse buffers.
     */
    internal fun write(buf: RustBufferBuilder) {
        this.featureId.write(buf)
        this.enabled.write(buf)
    }
}
