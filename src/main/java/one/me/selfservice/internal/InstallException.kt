/*
 * Declares an IssueKeyException under key "73325" with a nullable message and nullable cause.
 */
package one.me.selfservice.internal

import ru.ok.tamtam.exception.IssueKeyException

class InstallException(
    message: String?,
    cause: Throwable?
) : IssueKeyException("73325", message, cause)
