package one.me.sdk.upload.messages

import ru.ok.tamtam.exception.IssueKeyException

/**
 * Issue: 47515
 */
internal class UploadConversionException(
    message: String? = null,
    cause: Throwable? = null
) : IssueKeyException("47515", message, cause)
