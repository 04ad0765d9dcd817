/*
 * An unchecked exception base without a message, which any code may subclass.
 */
package ru.ok.android.externcalls.sdk.stereo.exception

open class StereoRoomException : RuntimeException()
