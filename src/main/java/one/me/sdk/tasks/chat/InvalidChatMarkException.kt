/*
 * Declares an internal IllegalStateException subtype holding just the given message string.
 */
package one.me.sdk.tasks.chat

internal class InvalidChatMarkException(msg: String) : IllegalStateException(msg)
