package unnamed

/** Where a metric comes from, as named in failure messages. */
class MetricSource(private val name: String) {
    fun describe(): String = name
}
