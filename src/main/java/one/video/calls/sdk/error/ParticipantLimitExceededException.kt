/*
 * An unchecked exception that carries only an optional message and adds no fields.
 */
package one.video.calls.sdk.error

class ParticipantLimitExceededException(message: String?) : RuntimeException(message)
