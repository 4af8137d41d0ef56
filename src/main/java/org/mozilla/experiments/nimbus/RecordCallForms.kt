/*
 * Supplies the small readers and writers that the record classes call to encode fields in the
 * shared wire layout. Strings are a length plus UTF-8 bytes, integers four big-endian bytes,
 * booleans one byte, and optional values a presence byte followed by the value. Reads consume the
 * ByteBuffer in call order, so a record's read must take fields in exactly the order its write
 * emitted them.
 */
package org.mozilla.experiments.nimbus

import java.nio.ByteBuffer
import org.mozilla.experiments.nimbus.internal.FfiConverterBoolean
import org.mozilla.experiments.nimbus.internal.FfiConverterOptionalString
import org.mozilla.experiments.nimbus.internal.FfiConverterString

// The call forms that the records use, each handing on to the one converter or buffer call that
// does the work.

internal fun read(type: String.Companion, buf: ByteBuffer): String = FfiConverterString.read(buf)

/**
 * The companion receiver only picks the overload, so read(Int, buf) takes four bytes while
 * read(String, buf) takes a whole string.
 */
internal fun read(type: Int.Companion, buf: ByteBuffer): Int = buf.getInt()

internal fun read(type: Byte.Companion, buf: ByteBuffer): Byte = buf.get()

internal fun write(v: String, buf: RustBufferBuilder) = FfiConverterString.write(v, buf)

internal fun write(v: Int, buf: RustBufferBuilder) = buf.putInt(v)

internal fun write(v: Byte, buf: RustBufferBuilder) = buf.putByte(v)

internal fun readOptionalstring(buf: ByteBuffer): String? = FfiConverterOptionalString.read(buf)

internal fun writeOptionalstring(v: String?, buf: RustBufferBuilder) = FfiConverterOptionalString.write(v, buf)

/**
 * A presence byte of 0 means null and nothing more is read; any other value is followed by a full
 * FeatureConfig.
 */
internal fun readOptionalRecordFeatureConfig(buf: ByteBuffer): FeatureConfig? =
    if (buf.get().toInt() == 0) null else FeatureConfig.read(buf)

internal fun writeOptionalRecordFeatureConfig(v: FeatureConfig?, buf: RustBufferBuilder) =
    if (v == null) buf.putByte(0) else { buf.putByte(1); v.write(buf) }

/**
 * Without the JvmName this extension would compile to the same static signature as
 * read(String.Companion, ByteBuffer) above and clash with it.
 */
@JvmName("readStringCompanion")
internal fun String.Companion.read(buf: ByteBuffer): String = FfiConverterString.read(buf)

internal fun Boolean.Companion.read(buf: ByteBuffer): Boolean = FfiConverterBoolean.read(buf)

/**
 * Renamed for the same reason, to stay apart from write(String, RustBufferBuilder) on the JVM.
 */
@JvmName("writeStringReceiver")
internal fun String.write(buf: RustBufferBuilder) = FfiConverterString.write(this, buf)

internal fun Boolean.write(buf: RustBufferBuilder) = FfiConverterBoolean.write(this, buf)
