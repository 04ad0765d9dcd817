/*
 * Logs to the Android platform log through a Logger that keeps a minimum level. AppLog holds the
 * Logger in use, which can be set to null to turn logging off. Its shortcuts drop any message
 * below that Logger's level, while Logger.log itself writes whatever it is given. A flag records
 * whether personal data may be logged unmasked; the shortcuts never read it themselves.
 */
package unnamed

import android.util.Log

enum class LogLevel(val priority: Int) {
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR),
}

/** The app's log: writes to the platform log from its minimum level up. */
class Logger(private val minLevel: LogLevel = LogLevel.DEBUG) {
    /**
     * Levels compare by enum order with VERBOSE lowest. With the default DEBUG minimum, DEBUG and
     * above pass and VERBOSE does not.
     */
    fun isLoggable(level: LogLevel): Boolean = level >= minLevel

    fun isEnabled(level: LogLevel): Boolean = isLoggable(level)

    fun log(level: LogLevel, tag: String, message: String, error: Throwable? = null) {
        // When an error is given, its stack trace goes on a new line after the message.
        Log.println(level.priority, tag, if (error == null) message else message + '\n' + Log.getStackTraceString(error))
    }

    companion object {
        @JvmStatic
        fun log(logger: Logger, level: LogLevel, tag: String, message: String) = logger.log(level, tag, message)

        @JvmStatic
        fun write(logger: Logger, level: LogLevel, tag: String, message: String) = logger.log(level, tag, message)
    }
}

/** The logger in use, null when logging is off, and shortcuts that check its level. */
object AppLog {
    @JvmField
    var logger: Logger? = Logger()

    /** Whether personal data may be written to the log unmasked. */
    @JvmField
    var sensitiveLogging = false

    val writer: Logger? get() = logger

    @JvmStatic
    fun isSensitiveLoggingEnabled(): Boolean = sensitiveLogging

    @JvmStatic
    fun info(tag: String, message: String) = write(LogLevel.INFO, tag, message, null)

    @JvmStatic
    fun warn(tag: String, message: String) = write(LogLevel.WARN, tag, message, null)

    @JvmStatic
    fun error(tag: String, message: String, error: Throwable? = null) = write(LogLevel.ERROR, tag, message, error)

    /**
     * Logs at ERROR under the tag "AppLog" with a new IllegalStateException, so the stack trace
     * shows the caller that reported it.
     */
    @JvmStatic
    fun reportError(message: String) = error("AppLog", message, IllegalStateException(message))

    private fun write(level: LogLevel, tag: String, message: String, error: Throwable?) {
        logger?.takeIf { it.isLoggable(level) }?.log(level, tag, message, error)
    }

    val sink: Logger? get() = logger
    val isPrivateLoggingAllowed: Boolean get() = sensitiveLogging

    @JvmStatic
    fun d(tag: String, format: String, vararg args: Any?) {
        // The level is checked before formatting, so a dropped message costs no String.format. A
        // format that needs more args than it is given throws.
        if (logger?.isLoggable(LogLevel.DEBUG) == true) write(LogLevel.DEBUG, tag, format.format(*args), null)
    }

    @JvmStatic
    fun e(tag: String, message: String, error: Throwable?) = error(tag, message, error)
}
