/*
 * Declares an internal IssueKeyException under "tasks" with a fixed critical-exception message
 * around the cause.
 */
package one.me.sdk.tasks.service

import ru.ok.tamtam.exception.IssueKeyException

internal class PendingTaskSQLiteDiskIOException(cause: Throwable?) :
    IssueKeyException("tasks", "critical exception", cause)
