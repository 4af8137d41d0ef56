package org.mozilla.experiments.nimbus.internal

import org.mozilla.experiments.nimbus.*
import java.nio.ByteBuffer
import org.json.JSONObject

/**
 * A JSON object travels as its JSON text, written as a string.
 */
public object FfiConverterTypeJsonObject {
    fun read(buf: ByteBuffer): JSONObject = JSONObject(FfiConverterString.read(buf))

    fun write(v: JSONObject, buf: RustBufferBuilder) = FfiConverterString.write(v.toString(), buf)
}
