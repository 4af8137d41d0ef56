/*
 * Encodes a list of strings as an Int count followed by each string's encoding in order; read
 * takes the count first, then decodes exactly that many strings from the same buffer.
 */
package org.mozilla.experiments.nimbus.internal

import org.mozilla.experiments.nimbus.*
import java.nio.ByteBuffer

public object FfiConverterSequenceString {
    internal fun lower(v: List<String>): RustBuffer.ByValue {
        return lowerIntoRustBuffer(v, { v, buf -> write(v, buf) })
    }

    internal fun write(v: List<String>, buf: RustBufferBuilder) {
        buf.putInt(v.size)
        v.forEach {
            FfiConverterString.write(it, buf)
        }
    }

    internal fun lift(rbuf: RustBuffer.ByValue): List<String> {
        return liftFromRustBuffer(rbuf, { buf -> read(buf) })
    }

    internal fun read(buf: ByteBuffer): List<String> {
        val len = buf.getInt()
        // An empty list is just the count 0, from which List(0) builds an empty list.
        return List(len) {
            FfiConverterString.read(buf)
        }
    }
}
