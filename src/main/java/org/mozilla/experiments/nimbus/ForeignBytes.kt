/*
 * JNA structure passing a length and data pointer to native code.
 */
package org.mozilla.experiments.nimbus

import com.sun.jna.Pointer
import com.sun.jna.Structure
import kotlin.jvm.JvmField

/**
 * FieldOrder fixes the native memory layout, including both padding fields.
 */
@Structure.FieldOrder("len", "data", "padding", "padding2")
internal open class ForeignBytes: Structure() {
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null
    @JvmField var padding: Long = 0
    @JvmField var padding2: Int = 0

    internal class ByValue: ForeignBytes(), Structure.ByValue
}
