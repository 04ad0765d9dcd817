/*
 * Declares an internal IssueKeyException under "tasks" with a fixed unexpected-exception message
 * around the cause.
 */
package one.me.sdk.tasks.service

import ru.ok.tamtam.exception.IssueKeyException

internal class PendingTaskUnexpectedException(cause: Throwable?) :
    IssueKeyException("tasks", "unexpected exception", cause)
