/*
 * Exception with no message or cause; only its type carries meaning.
 */
package one.me.metric.sdk.utils

class MissingMetricNameException: Exception()
