package org.mozilla.experiments.nimbus

import com.sun.jna.Structure
import org.mozilla.experiments.nimbus.internal.FfiConverterString

typealias Handle = Long

/**
 * The status that each native call fills in: code 0 for success, 1 for an error whose buffer holds
 * a variant for the caller's handler, anything else for an internal failure whose buffer holds the
 * message.
 */
@Structure.FieldOrder("code", "errorBuf")
abstract class RustError : Structure() {
    @JvmField var code: Int = 0
    @JvmField var errorBuf: RustBuffer.ByValue = RustBuffer.ByValue()

    fun isFailure(): Boolean = code != 0

    fun consumeErrorMessage(): String = liftFromRustBuffer(errorBuf) { buf -> FfiConverterString.read(buf) }

    abstract fun <E : Exception> intoException(): E
}

interface RustErrorReference : Structure.ByReference

interface CallStatusErrorHandler<E : Exception> {
    fun lift(errorBuf: RustBuffer.ByValue): E
}

internal fun <U> rustCallWithError(errorHandler: CallStatusErrorHandler<*>?, callback: (InternalError.ByReference) -> U): U {
    val status = InternalError.ByReference()
    val result = callback(status)
    if (status.code == 1 && errorHandler != null) {
        throw errorHandler.lift(status.errorBuf)
    }
    if (status.isFailure()) {
        throw status.intoException<InternalException>()
    }
    return result
}

internal fun <U> rustCall(callback: (InternalError.ByReference) -> U): U = rustCallWithError(null, callback)
