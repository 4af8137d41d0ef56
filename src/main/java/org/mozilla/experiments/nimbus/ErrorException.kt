package org.mozilla.experiments.nimbus

/**
 * Base type for all the failure variants below. Each subclass carries only a message, so callers
 * tell failures apart by catching the subclass type rather than by parsing the text.
 */
@Suppress("ClassName", "MaxLineLength")
open class ErrorException(message: String) : Exception(message) {
    class InvalidPersistedData(msg: String) : ErrorException(msg)
    class RkvError(msg: String) : ErrorException(msg)
    class IOError(msg: String) : ErrorException(msg)
    class JSONError(msg: String) : ErrorException(msg)
    class EvaluationError(msg: String) : ErrorException(msg)
    class InvalidExpression(msg: String) : ErrorException(msg)
    class InvalidFraction(msg: String) : ErrorException(msg)
    class TryFromSliceError(msg: String) : ErrorException(msg)
    class EmptyRatiosError(msg: String) : ErrorException(msg)
    class OutOfBoundsError(msg: String) : ErrorException(msg)
    class UrlParsingError(msg: String) : ErrorException(msg)
    class RequestError(msg: String) : ErrorException(msg)
    class ResponseError(msg: String) : ErrorException(msg)
    class UuidError(msg: String) : ErrorException(msg)
    class InvalidExperimentFormat(msg: String) : ErrorException(msg)
    class InvalidPath(msg: String) : ErrorException(msg)
    class InternalError(msg: String) : ErrorException(msg)
    class NoSuchExperiment(msg: String) : ErrorException(msg)
    class NoSuchBranch(msg: String) : ErrorException(msg)
    class BackoffError(msg: String) : ErrorException(msg)
    class DatabaseNotReady(msg: String) : ErrorException(msg)
}
