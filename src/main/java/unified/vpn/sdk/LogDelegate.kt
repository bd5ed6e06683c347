/*
 * Pluggable sink for SDK log lines and log-dump files, with a shared no-op implementation.
 */
package unified.vpn.sdk

import java.io.File

interface LogDelegate {
    fun log(level: Int, error: Throwable?, tag: String, message: String, vararg args: Any?)

    fun getLogDump(rootDir: File): File?

    companion object {
        // `@JvmField` makes Java callers see this as a plain static field. Its `getLogDump`
        // returns null, meaning no dump.
        @JvmField
        val EMPTY_DELEGATE: LogDelegate = object : LogDelegate {
            override fun log(level: Int, error: Throwable?, tag: String, message: String, vararg args: Any?) {
                // empty method
            }

            override fun getLogDump(rootDir: File): File? {
                return null
            }
        }
    }
}
