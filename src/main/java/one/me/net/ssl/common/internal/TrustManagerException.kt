/*
 * IssueKeyException wrapping a cause, with fixed arguments 2, "50540" and a null message.
 */
package one.me.net.ssl.common.internal

import ru.ok.tamtam.exception.IssueKeyException

class TrustManagerException(cause: Throwable) : IssueKeyException("50540", null, cause)
