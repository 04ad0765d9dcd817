/*
 * Declares ViolationException, an IllegalStateException subclass with no message or cause.
 */
package one.me.android.debug

class StrictModeHelper {

    class ViolationException : IllegalStateException()
}
