/*
 * Exception whose message Messages.compose builds from source.describe(), metricName and "=".
 */
package one.me.metric.sdk.utils

import unnamed.Messages
import unnamed.MetricSource

class FailMetricException(metricName: String, source: MetricSource) :
    Exception(Messages.compose(source.describe(), metricName, "="))
