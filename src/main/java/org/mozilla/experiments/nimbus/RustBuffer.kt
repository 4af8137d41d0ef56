/*
 * Moves bytes between Kotlin and the native library through JNA. liftFromRustBuffer copies a
 * native buffer into a ByteBuffer for decoding and then frees it. lowerIntoRustBuffer encodes a
 * value with RustBufferBuilder and has the native side build a buffer from those bytes.
 */
package org.mozilla.experiments.nimbus

import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Bytes owned by the native library. Only the native library frees them, through liftFromRustBuffer.
 */
@Structure.FieldOrder("len", "data")
open class RustBuffer : Structure() {
    /**
     * These two fields must keep this order and these types to match the native struct layout
     * declared in FieldOrder.
     */
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue
}

/**
 * Collects the big-endian bytes that lowerIntoRustBuffer hands to the native library.
 */
class RustBufferBuilder {
    private val bytes = ByteArrayOutputStream()

    fun putByte(v: Byte) = bytes.write(v.toInt())

    /**
     * ByteBuffer.allocate is big-endian by default, so putInt(1) appends 00 00 00 01, the order
     * that ByteBuffer.getInt reads back.
     */
    fun putInt(v: Int) = bytes.write(ByteBuffer.allocate(4).putInt(v).array())

    fun put(v: ByteArray) = bytes.write(v)

    internal fun toByteArray(): ByteArray = bytes.toByteArray()
}

internal fun <T> liftFromRustBuffer(rbuf: RustBuffer.ByValue, readItem: (ByteBuffer) -> T): T {
    try {
        // A null data pointer decodes as an empty buffer, so reading any field from it throws
        // BufferUnderflowException.
        return readItem(ByteBuffer.wrap(rbuf.data?.getByteArray(0, rbuf.len) ?: ByteArray(0)))
    } finally {
        // The free sits in finally, so the native buffer is released even when decoding throws.
        rustCall { status -> _UniFFILib.INSTANCE.ffi_nimbus_302d_rustbuffer_free(rbuf, status) }
    }
}

internal fun <T> lowerIntoRustBuffer(v: T, writeItem: (T, RustBufferBuilder) -> Unit): RustBuffer.ByValue {
    val builder = RustBufferBuilder()
    writeItem(v, builder)
    val bytes = builder.toByteArray()
    val foreign = ForeignBytes.ByValue()
    foreign.len = bytes.size
    foreign.data = Memory(bytes.size.toLong()).apply { write(0, bytes, 0, bytes.size) }
    return rustCall { status -> _UniFFILib.INSTANCE.ffi_nimbus_302d_rustbuffer_from_bytes(foreign, status) }
}
