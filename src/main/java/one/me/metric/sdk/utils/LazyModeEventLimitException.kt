/*
 * Exception carrying a caller-supplied message, distinguished from others only by type.
 */
package one.me.metric.sdk.utils

class LazyModeEventLimitException(message: String): Exception(message)
