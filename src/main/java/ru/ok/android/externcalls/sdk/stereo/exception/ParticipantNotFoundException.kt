/*
 * Public StereoRoomException subtype that adds no fields or constructor arguments.
 */
package ru.ok.android.externcalls.sdk.stereo.exception

class ParticipantNotFoundException : StereoRoomException()
