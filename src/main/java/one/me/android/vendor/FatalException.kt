/*
 * Wraps any throwable as an unchecked RuntimeException that keeps it as its cause.
 */
package one.me.android.vendor

class FatalException(cause: Throwable) : RuntimeException(cause)
