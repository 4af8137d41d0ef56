package org.mozilla.experiments.nimbus.internal

import org.mozilla.experiments.nimbus.*
import java.nio.ByteBuffer

/**
 * A boolean is one byte: 0 for false, 1 for true.
 */
public object FfiConverterBoolean {
    fun lift(v: Byte): Boolean = v.toInt() != 0

    fun lower(v: Boolean): Byte = if (v) 1 else 0

    fun read(buf: ByteBuffer): Boolean = lift(buf.get())

    fun write(v: Boolean, buf: RustBufferBuilder) = buf.putByte(lower(v))
}
