package unified.vpn.sdk

/**
 * This is a wrapper class to report exceptions to an external source
 *
 */
class ExceptionReporter(private val tag: String) {
    companion object {
        /**
         * Starts as the no-op delegate, so reports are discarded until setDelegate is called; the
         * delegate is shared by every reporter.
         */
        private var delegate:ExceptionReporterDelegate = ExceptionReporterDelegate.EMPTY

        fun setDelegate(delegate: ExceptionReporterDelegate) {
            this.delegate = delegate
        }
    }

    fun reportException(exception:Throwable) {
        // A null exception message is passed as an empty string.
        delegate.reportException(
            tag, exception.message ?: "", exception)
    }
}
