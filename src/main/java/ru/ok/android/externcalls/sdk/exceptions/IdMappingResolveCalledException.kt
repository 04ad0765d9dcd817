/*
 * Public IllegalStateException subclass whose only content is the caller-supplied message.
 */
package ru.ok.android.externcalls.sdk.exceptions

class IdMappingResolveCalledException(
    message: String
) : IllegalStateException(message)
