/*
 * Wraps an optional cause in an IssueKeyException with a fixed key string and a null second
 * argument.
 */
package one.me.webapp.rootscreen

import ru.ok.tamtam.exception.IssueKeyException

class FailedToGetWebViewProfileFeatureException(cause: Throwable?) : IssueKeyException("54350", null, cause)
