/*
 * Exception that InternalError.intoException builds from a recorded failure's message.
 */
package org.mozilla.experiments.nimbus

class InternalException(message: String) : Exception(message)
