/*
 * Declares an IllegalStateException subtype that carries only the caller's message string.
 */
package one.me.sdk.tasks

class MsgSendNotFoundException(msg: String) : IllegalStateException(msg)
