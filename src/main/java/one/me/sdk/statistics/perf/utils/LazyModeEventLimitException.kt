/*
 * Declares an IssueKeyException passing 4, "perfsdk", the given message and a null cause.
 */
package one.me.sdk.statistics.perf.utils

import ru.ok.tamtam.exception.IssueKeyException

class LazyModeEventLimitException(message: String) : IssueKeyException(
    "perfsdk",
    message,
    null
)
