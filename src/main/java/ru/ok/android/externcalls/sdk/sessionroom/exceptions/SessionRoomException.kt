/*
 * An unchecked exception base without a message, which only its own module can see and subclass.
 */
package ru.ok.android.externcalls.sdk.sessionroom.exceptions

internal open class SessionRoomException : RuntimeException()
