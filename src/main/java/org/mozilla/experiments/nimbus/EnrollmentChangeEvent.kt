/*
 * Describes one enrollment change reported by the native library, decoded as three strings
 * (experiment slug, branch slug, enrollment id) followed by an integer change code.
 */
package org.mozilla.experiments.nimbus

import java.nio.ByteBuffer

enum class EnrollmentChangeEventType {
    /**
     * The constant order fixes the codes read below: 1 is Enrollment, 2 Disqualification, 3
     * Unenrollment, so reordering these would change how incoming events are read.
     */
    Enrollment, Disqualification, Unenrollment
}

data class EnrollmentChangeEvent (
    val experimentSlug: String,
    val branchSlug: String,
    val enrollmentId: String,
    val change: EnrollmentChangeEventType
    ) {
    companion object {
        internal fun lift(rbuf: RustBuffer.ByValue): EnrollmentChangeEvent {
            return liftFromRustBuffer(rbuf) { buf -> read(buf) }
        }

        /**
         * The change comes last, as its 1-based index in EnrollmentChangeEventType.
         */
        internal fun read(buf: ByteBuffer): EnrollmentChangeEvent {
            return EnrollmentChangeEvent(
                read(String, buf),
                read(String, buf),
                read(String, buf),
                EnrollmentChangeEventType.values()[read(Int, buf) - 1]
            )
        }
    }
}
