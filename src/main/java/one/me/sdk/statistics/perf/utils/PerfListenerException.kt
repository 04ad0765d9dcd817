/*
 * Declares an internal IssueKeyException under "perfsdk" whose message names the failing listener
 * tag and keeps the cause.
 */
package one.me.sdk.statistics.perf.utils

import ru.ok.tamtam.exception.IssueKeyException

internal class PerfListenerException(listenerTag: String, cause: Throwable?) : IssueKeyException(
    "perfsdk",
    "PerfListener callback failed, listener=$listenerTag",
    cause
)
