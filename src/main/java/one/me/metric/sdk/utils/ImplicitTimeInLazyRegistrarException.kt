/*
 * Exception raised with a caller-supplied message; it adds nothing beyond its type.
 */
package one.me.metric.sdk.utils

class ImplicitTimeInLazyRegistrarException(message: String): Exception(message)
