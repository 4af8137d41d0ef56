/*
 * Encodes a list of AvailableExperiment as an Int count followed by each item written by its own
 * write method; read mirrors this by taking the count and then calling AvailableExperiment.read
 * that many times.
 */
package org.mozilla.experiments.nimbus.internal

import org.mozilla.experiments.nimbus.*
import java.nio.ByteBuffer

public object FfiConverterSequenceTypeAvailableExperiment {
    internal fun lower(v: List<AvailableExperiment>): RustBuffer.ByValue {
        return lowerIntoRustBuffer(v, { v, buf -> write(v, buf) })
    }

    internal fun write(v: List<AvailableExperiment>, buf: RustBufferBuilder) {
        buf.putInt(v.size)
        v.forEach {
            it.write(buf)
        }
    }

    internal fun lift(rbuf: RustBuffer.ByValue): List<AvailableExperiment> {
        return liftFromRustBuffer(rbuf, { buf -> read(buf) })
    }

    internal fun read(buf: ByteBuffer): List<AvailableExperiment> {
        val len = buf.getInt()
        // Items are read in list order, so element order survives a write and read round trip.
        return List(len) {
            AvailableExperiment.read(buf)
        }
    }
}
