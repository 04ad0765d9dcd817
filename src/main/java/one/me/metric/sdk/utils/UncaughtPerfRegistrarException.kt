/*
 * Wraps the given throwable as its cause, with a null message.
 */
package one.me.metric.sdk.utils

class UncaughtPerfRegistrarException(cause: Throwable): Exception(null, cause)
