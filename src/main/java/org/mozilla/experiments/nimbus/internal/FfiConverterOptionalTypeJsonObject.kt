/*
 * Uses the same tag-byte scheme for a nullable JSONObject: write puts 0 for null, or 1 and then
 * the object's encoding, while read takes one byte and either returns null or decodes the object.
 */
package org.mozilla.experiments.nimbus.internal

import org.mozilla.experiments.nimbus.*
import java.nio.ByteBuffer
import org.json.JSONObject

public object FfiConverterOptionalTypeJsonObject {
    fun lift(rbuf: RustBuffer.ByValue): JSONObject? {
        return liftFromRustBuffer(rbuf, { buf -> read(buf) })
    }

    fun read(buf: ByteBuffer): JSONObject? {
        // The tag byte is consumed even for null, which keeps the buffer position in step for the
        // next field.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeJsonObject.read(buf)
    }

    fun lower(v: JSONObject?): RustBuffer.ByValue {
        return lowerIntoRustBuffer(v, { v, buf -> write(v, buf) })
    }

    fun write(v: JSONObject?, buf: RustBufferBuilder) {
        if (v == null) {
            buf.putByte(0)
        } else {
            buf.putByte(1)
            FfiConverterTypeJsonObject.write(v, buf)
        }
    }
}
