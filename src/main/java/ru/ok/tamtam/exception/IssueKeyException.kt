package ru.ok.tamtam.exception

/** An exception that carries the key of the issue it is reported under. */
open class IssueKeyException(
    val key: String,
    message: String? = null,
    cause: Throwable? = null
) : Exception(message, cause)
