package unnamed

object Messages {
    /** Joins two parts with a separator, e.g. compose("perf", "startup", "=") gives "perf=startup". */
    @JvmStatic
    fun compose(first: String, second: String, separator: String): String = first + separator + second
}
