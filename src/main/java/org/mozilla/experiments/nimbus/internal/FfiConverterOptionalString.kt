/*
 * Encodes a nullable string as one tag byte, 0 for null and 1 for present, followed by the
 * string's encoding when present; lift and lower pass read and write as callbacks to the shared
 * buffer helpers.
 */
package org.mozilla.experiments.nimbus.internal

import org.mozilla.experiments.nimbus.*
import java.nio.ByteBuffer

public object FfiConverterOptionalString {
    fun lift(rbuf: RustBuffer.ByValue): String? {
        return liftFromRustBuffer(rbuf, { buf -> read(buf) })
    }

    fun read(buf: ByteBuffer): String? {
        // Any nonzero tag counts as present.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterString.read(buf)
    }

    fun lower(v: String?): RustBuffer.ByValue {
        return lowerIntoRustBuffer(v, { v, buf -> write(v, buf) })
    }

    fun write(v: String?, buf: RustBufferBuilder) {
        if (v == null) {
            buf.putByte(0)
        } else {
            buf.putByte(1)
            FfiConverterString.write(v, buf)
        }
    }
}
