/*
 * Declares an IssueKeyException built from 4, "perfsdk", the caller's message and no cause.
 */
package one.me.sdk.statistics.perf.utils

import ru.ok.tamtam.exception.IssueKeyException

class ImplicitTimeInLazyRegistrarException(message: String) : IssueKeyException(
    "perfsdk",
    message,
    null
)
