/*
 * Reads and writes an optional RemoteSettingsConfig with a leading tag byte, 0 for absent and 1
 * for present; the config encodes and decodes its own fields through its write method and read
 * function.
 */
package org.mozilla.experiments.nimbus.internal

import org.mozilla.experiments.nimbus.*
import java.nio.ByteBuffer

public object FfiConverterOptionalTypeRemoteSettingsConfig {
    fun lift(rbuf: RustBuffer.ByValue): RemoteSettingsConfig? {
        return liftFromRustBuffer(rbuf, { buf -> read(buf) })
    }

    fun read(buf: ByteBuffer): RemoteSettingsConfig? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return RemoteSettingsConfig.read(buf)
    }

    fun lower(v: RemoteSettingsConfig?): RustBuffer.ByValue {
        return lowerIntoRustBuffer(v, { v, buf -> write(v, buf) })
    }

    fun write(v: RemoteSettingsConfig?, buf: RustBufferBuilder) {
        if (v == null) {
            // A null config writes only the tag byte, with no payload.
            buf.putByte(0)
        } else {
            buf.putByte(1)
            v.write(buf)
        }
    }
}
