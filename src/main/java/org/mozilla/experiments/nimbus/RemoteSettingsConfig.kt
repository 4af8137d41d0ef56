/*
 * Bundles the server URL, bucket name and collection name used to reach remote settings, and moves
 * them across the native boundary. lift decodes a RustBuffer through read, and lower encodes
 * through write.
 */
package org.mozilla.experiments.nimbus

import java.nio.ByteBuffer

data class RemoteSettingsConfig (
    val serverUrl: kotlin.String, 
    val bucketName: kotlin.String, 
    val collectionName: kotlin.String
) {
    companion object {
        internal fun lift(rbuf: RustBuffer.ByValue): RemoteSettingsConfig {
            return liftFromRustBuffer(rbuf) { buf -> RemoteSettingsConfig.read(buf) }
        }

        /**
         * Reads three strings in declaration order: server URL, then bucket, then collection.
         */
        internal fun read(buf: ByteBuffer): RemoteSettingsConfig {
            return RemoteSettingsConfig(
                String.read(buf),
                String.read(buf),
                String.read(buf)
            )
        }
    }

    internal fun lower(): RustBuffer.ByValue {
        return lowerIntoRustBuffer(this, {v, buf -> v.write(buf)})
    }

    /**
     * This order must match read, because the buffer holds no field names.
     */
    internal fun write(buf: RustBufferBuilder) {
        this.serverUrl.write(buf)
        this.bucketName.write(buf)
        this.collectionName.write(buf)
    }
}
