/*
 * Internal SessionRoomException subtype with no fields or constructor arguments of its own.
 */
package ru.ok.android.externcalls.sdk.sessionroom.exceptions

internal class SessionRoomInactiveException : SessionRoomException()
