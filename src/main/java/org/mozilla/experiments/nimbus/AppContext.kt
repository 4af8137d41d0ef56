/*
 * Holds app and device details as one record and converts it to and from a RustBuffer. lower
 * passes this instance to lowerIntoRustBuffer with a callback that calls write. lift passes a
 * buffer to liftFromRustBuffer with a callback that calls read. The layout is positional: appId
 * comes first, then the ten optional strings in declaration order.
 */
package org.mozilla.experiments.nimbus

import java.nio.ByteBuffer

data class AppContext (
    val appId: String,
    val appVersion: String?,
    val appBuild: String?,
    val architecture: String?,
    val deviceManufacturer: String?,
    val deviceModel: String?,
    val locale: String?,
    val os: String?,
    val osVersion: String?,
    val androidSdkVersion: String?,
    val debugTag: String?
    ) {
    companion object {
        internal fun lift(rbuf: RustBuffer.ByValue): AppContext {
            return liftFromRustBuffer(rbuf) { buf -> read(buf) }
        }
        /**
         * Arguments are read in constructor order, which must match the order write emits. If two
         * optional strings are swapped, one field silently receives another's value.
         */
        internal fun read(buf: ByteBuffer): AppContext {
            return AppContext(
                read(String, buf),
                readOptionalstring(buf),
                readOptionalstring(buf),
                readOptionalstring(buf),
                readOptionalstring(buf),
                readOptionalstring(buf),
                readOptionalstring(buf),
                readOptionalstring(buf),
                readOptionalstring(buf),
                readOptionalstring(buf),
                readOptionalstring(buf),
            )
        }
    }

    internal fun lower(): RustBuffer.ByValue {
        return lowerIntoRustBuffer(this) { v, buf -> v.write(buf) }
    }
    internal fun write(buf: RustBufferBuilder) {
        // appId uses the non-optional writer, so it is always present. Every later field may be
        // null.
        write(appId, buf)
        writeOptionalstring(appVersion, buf)
        writeOptionalstring(appBuild, buf)
        writeOptionalstring(architecture, buf)
        writeOptionalstring(deviceManufacturer, buf)
        writeOptionalstring(deviceModel, buf)
        writeOptionalstring(locale, buf)
        writeOptionalstring(os, buf)
        writeOptionalstring(osVersion, buf)
        writeOptionalstring(androidSdkVersion, buf)
        writeOptionalstring(debugTag, buf)
    }
}
