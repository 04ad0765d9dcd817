/*
 * An exception that carries a numeric code and a category alongside its message and cause.
 */
package one.video.calls.sdk.observability

open class Issue(
    code: Int,
    val category: Int,
    message: String? = null,
    cause: Exception? = null
) : Exception(message, cause) {
    /**
     * The code is narrowed to Short, so values outside -32768..32767 wrap; for example, 40000
     * becomes -25536.
     */
    val code = code.toShort()
}
