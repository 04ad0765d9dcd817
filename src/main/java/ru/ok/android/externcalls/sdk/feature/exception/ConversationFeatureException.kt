/*
 * Internal unchecked exception built with a message, optionally with a cause.
 */
package ru.ok.android.externcalls.sdk.feature.exception

internal class ConversationFeatureException : RuntimeException {

    constructor(message: String) : super(message)

    constructor(message: String, cause: Throwable) : super(message, cause)
}
