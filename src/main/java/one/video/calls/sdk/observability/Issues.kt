/*
 * Gathers the SDK's issue types under one object. Each is a distinct subclass of Issue, so callers
 * can tell failures apart by type while the code and category travel with them. All of the
 * subclasses share one constructor shape and add no state of their own.
 */
package one.video.calls.sdk.observability

object Issues {

    /**
     * Every argument passes straight through to Issue, which keeps the category and converts the
     * code to Short.
     */
    class HoldException(
        code: Int,
        category: Int,
        message: String? = null,
        cause: Exception? = null
    ) : Issue(code, category, message, cause)

    class ProducerMismatch(
        code: Int,
        category: Int,
        message: String? = null,
        cause: Exception? = null
    ) : Issue(code, category, message, cause)

    class CameraStartError(
        code: Int,
        category: Int,
        message: String? = null,
        cause: Exception? = null
    ) : Issue(code, category, message, cause)

    class CameraStopError(
        code: Int,
        category: Int,
        message: String? = null,
        cause: Exception? = null
    ) : Issue(code, category, message, cause)

    class CameraSwitchError(
        code: Int,
        category: Int,
        message: String? = null,
        cause: Exception? = null
    ) : Issue(code, category, message, cause)

    class WrongFrameRate(
        code: Int,
        category: Int,
        message: String? = null,
        cause: Exception? = null
    ) : Issue(code, category, message, cause)

    class WrongEventTimestamp(
        code: Int,
        category: Int,
        message: String? = null,
        cause: Exception? = null
    ) : Issue(code, category, message, cause)
}
