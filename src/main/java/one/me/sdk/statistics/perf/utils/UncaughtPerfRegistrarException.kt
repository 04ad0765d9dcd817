/*
 * Declares an IssueKeyException passing 2, "perfsdk", no message and only the given cause.
 */
package one.me.sdk.statistics.perf.utils

import ru.ok.tamtam.exception.IssueKeyException

class UncaughtPerfRegistrarException(cause: Throwable?) : IssueKeyException("perfsdk", null, cause)
