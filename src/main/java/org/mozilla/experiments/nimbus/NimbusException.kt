/*
 * Turns the native library's error reports into Kotlin exceptions. ErrorHandler is the handler a
 * caller passes to rustCallWithError, which throws whatever it lifts when a call's status code is
 * 1. Lifting reads the error buffer and then releases it through liftFromRustBuffer, so each
 * buffer can be lifted only once. A code that matches no variant becomes a RuntimeException
 * carrying the code and the message.
 */
package org.mozilla.experiments.nimbus

import java.nio.ByteBuffer
import org.mozilla.experiments.nimbus.internal.FfiConverterString

/**
 * Base type for all the failure variants below. Each subclass carries only a message, so callers
 * tell failures apart by catching the subclass type rather than by parsing the text.
 */
@Suppress("ClassName", "MaxLineLength")
open class NimbusException(message: String) : Exception(message) {
    /**
     * The tests show an unreadable nimbus.json in the database directory surfacing as this variant
     * from the client constructor.
     */
    class InvalidPersistedData(msg: String) : NimbusException(msg)
    class RkvError(msg: String) : NimbusException(msg)
    class IOError(msg: String) : NimbusException(msg)
    /**
     * Raised for experiment text that does not parse as JSON, as setExperimentsLocally("not json")
     * does in the tests.
     */
    class JSONError(msg: String) : NimbusException(msg)
    class EvaluationError(msg: String) : NimbusException(msg)
    class InvalidExpression(msg: String) : NimbusException(msg)
    class InvalidFraction(msg: String) : NimbusException(msg)
    class TryFromSliceError(msg: String) : NimbusException(msg)
    class EmptyRatiosError(msg: String) : NimbusException(msg)
    class OutOfBoundsError(msg: String) : NimbusException(msg)
    class UrlParsingError(msg: String) : NimbusException(msg)
    /**
     * Per the tests, raised both when fetching from a client with no server config and when the
     * server location has no records.
     */
    class RequestError(msg: String) : NimbusException(msg)
    class ResponseError(msg: String) : NimbusException(msg)
    class UuidError(msg: String) : NimbusException(msg)
    /**
     * Raised when an experiment entry lacks a slug or branches.
     */
    class InvalidExperimentFormat(msg: String) : NimbusException(msg)
    class InvalidPath(msg: String) : NimbusException(msg)
    class InternalError(msg: String) : NimbusException(msg)
    /**
     * Raised by branch lookups and by opt-in when the experiment slug is unknown.
     */
    class NoSuchExperiment(msg: String) : NimbusException(msg)
    /**
     * Raised by opt-in when the named branch is not in the experiment.
     */
    class NoSuchBranch(msg: String) : NimbusException(msg)
    class BackoffError(msg: String) : NimbusException(msg)
    class DatabaseNotReady(msg: String) : NimbusException(msg)

    /**
     * Lifts a failure from its error buffer: the variant, its 1-based position among the classes
     * above, then the message.
     */
    companion object ErrorHandler : CallStatusErrorHandler<NimbusException> {
        override fun lift(errorBuf: RustBuffer.ByValue): NimbusException {
            return liftFromRustBuffer(errorBuf) { buf -> read(buf) }
        }

        internal fun read(buf: ByteBuffer): NimbusException {
            // The code is read first as a big-endian 32-bit integer and the message string
            // follows, so code 4 with message m yields JSONError(m).
            val variant = buf.getInt()
            val message = FfiConverterString.read(buf)
            return when (variant) {
                1 -> InvalidPersistedData(message)
                2 -> RkvError(message)
                3 -> IOError(message)
                4 -> JSONError(message)
                5 -> EvaluationError(message)
                6 -> InvalidExpression(message)
                7 -> InvalidFraction(message)
                8 -> TryFromSliceError(message)
                9 -> EmptyRatiosError(message)
                10 -> OutOfBoundsError(message)
                11 -> UrlParsingError(message)
                12 -> RequestError(message)
                13 -> ResponseError(message)
                14 -> UuidError(message)
                15 -> InvalidExperimentFormat(message)
                16 -> InvalidPath(message)
                17 -> InternalError(message)
                18 -> NoSuchExperiment(message)
                19 -> NoSuchBranch(message)
                20 -> BackoffError(message)
                21 -> DatabaseNotReady(message)
                else -> throw RuntimeException("invalid error variant $variant: $message")
            }
        }
    }
}
