package org.mozilla.experiments.nimbus

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicLong

/**
 * Subclasses must reach the handle through callWithHandle so that use after destroy fails.
 */
abstract class FFIObject(
    protected val handle: AtomicLong
) {
    constructor(pointer: Pointer) : this(AtomicLong(Pointer.nativeValue(pointer)))

    protected val pointer: Pointer
        get() = callWithHandle { Pointer(it) }

    // Releases the native object behind the handle.
    protected abstract fun freeRustArcPtr()

    open fun destroy() {
        freeRustArcPtr()
        // Tell future callers we are destroyed.
        // This will result in runtime errors for anyone who
        // tries to use `callWithHandle` from here on in.
        this.handle.set(0)
    }

    /**
     * Function to execute a method/fn on the Rust side of this object.
     *
     * You should use this every time you need to access the handle.
     * This takes care of whether we've been destroyed.
     */
    internal fun <R> callWithHandle(block: (handle: Handle) -> R): R {
        // Check and read the pointer in the same atomic operation
        val handle : Long = this.handle.get()
        // Zero is the marker that destroy sets. Any nonzero value is passed to block unchanged,
        // and zero throws rather than handing out a released handle.
        if (handle != 0L) {
            return block(handle)
        } else {
            throw IllegalStateException("${this::class.java.simpleName} object has already been destroyed")
        }
    }

    internal fun <R> callWithPointer(block: (ptr: Pointer) -> R): R = block(pointer)
}
