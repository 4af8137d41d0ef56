package org.mozilla.experiments.nimbus

open class InternalError : RustError() {

    class ByReference : InternalError(), RustErrorReference

    // Convert the recorded failure into an exception for the caller.
    override fun <E : Exception> intoException(): E {
        // Only a recorded failure has a message to consume. Reaching here otherwise is a caller
        // bug.
        if (!isFailure()) {
            throw RuntimeException("[Bug] intoException called on non-failure!")
        }
        val message = consumeErrorMessage()
        return InternalException(message) as E
    }
}
