/*
 * Declares an Exception that keeps a status code, an optional extra code and an optional cause.
 */
package one.me.sdk.vendor.rustore.appupdate.aidlproxy

class RuStoreAppUpdateException(
    val statusCode: Int,
    message: String,
    val extraCode: Int? = null,
    cause: Throwable? = null
) : Exception(message, cause)
