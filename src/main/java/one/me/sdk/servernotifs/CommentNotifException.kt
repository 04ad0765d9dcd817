package one.me.sdk.servernotifs

import ru.ok.tamtam.exception.IssueKeyException

/**
 * Issue: 51652
 */
class CommentNotifException(
    message: String,
    cause: Throwable? = null
) : IssueKeyException("51652", message, cause)
