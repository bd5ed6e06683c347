/*
 * Logger sends each leveled log call, tagged with the name given to create, to one process-wide
 * LogDelegate kept in the companion object. For each level, the message-only and throwable-only
 * overloads pass a null throwable or an empty message to the full form. The full form maps the
 * level to an android.util.Log priority constant. Until setLogDelegate runs, calls go to
 * LogDelegate.EMPTY_DELEGATE.
 */
package unified.vpn.sdk

import android.util.Log
import java.io.File

class Logger private constructor(private val tag: String) {
    /**
     * The dump comes entirely from the current delegate, and a null result is returned unchanged.
     */
    fun getLogDump(rootDir: File): File? {
        return logDelegate.getLogDump(rootDir)
    }

    fun verbose(throwable: Throwable?, message: String, vararg params: Any?) {
        logDelegate.log(Log.VERBOSE, throwable, tag, message, *params)
    }

    fun verbose(message: String, vararg params: Any?) {
        verbose(null, message, *params)
    }

    fun debug(throwable: Throwable?, message: String, vararg params: Any?) {
        logDelegate.log(Log.DEBUG, throwable, tag, message, *params)
    }

    fun debug(message: String, vararg params: Any?) {
        debug(null, message, *params)
    }

    fun info(throwable: Throwable?, message: String, vararg params: Any?) {
        logDelegate.log(Log.INFO, throwable, tag, message, *params)
    }

    fun info(message: String, vararg params: Any?) {
        info(null, message, *params)
    }

    fun warning(throwable: Throwable?, message: String, vararg params: Any?) {
        logDelegate.log(Log.WARN, throwable, tag, message, *params)
    }

    fun warning(throwable: Throwable) {
        warning(throwable, "")
    }

    fun warning(message: String, vararg params: Any?) {
        warning(null, message, *params)
    }

    fun error(throwable: Throwable?, message: String, vararg params: Any?) {
        logDelegate.log(Log.ERROR, throwable, tag, message, *params)
    }

    fun error(throwable: Throwable) {
        error(throwable, "")
    }

    fun error(message: String, vararg params: Any?) {
        error(null, message, *params)
    }

    companion object {
        /**
         * All Logger instances share this field and read it on each call, so setting a delegate
         * later also redirects loggers created earlier.
         */
        private var logDelegate = LogDelegate.EMPTY_DELEGATE

        @JvmStatic
        fun create(tag: String): Logger {
            return Logger(tag)
        }

        @JvmStatic
        fun setLogDelegate(delegate: LogDelegate) {
            logDelegate = delegate
        }
    }
}
