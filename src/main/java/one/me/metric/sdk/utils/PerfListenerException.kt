/*
 * Wraps a failing callback's throwable, naming the listener in the message.
 */
package one.me.metric.sdk.utils

class PerfListenerException(
    listener: String,
    cause: Throwable
) : Exception("PerfListener callback failed, listener=$listener", cause)
