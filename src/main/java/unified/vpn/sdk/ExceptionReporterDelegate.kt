/*
 * Contract that receives reported exceptions with a tag and message; EMPTY is a no-op
 * implementation that silently drops every report.
 */
package unified.vpn.sdk

/**
 * Receives the exceptions reported through [ExceptionReporter].
 */
interface ExceptionReporterDelegate {
    fun reportException(tag: String, message: String, throwable: Throwable)

    companion object {
        @JvmField
        val EMPTY = object : ExceptionReporterDelegate {
            override fun reportException(tag: String, message: String, throwable: Throwable) {

            }
        }
    }
}
