/*
 * Turns an exception into an EventError with a message, a tracker code and the stack trace as
 * details, and decides whether a disconnect should be followed by a network test. A
 * TrackableException is unwrapped to its cause first, and a null input gives an "ok" result with
 * code 0.
 */
package unified.vpn.sdk

import android.util.Log

class ReportingExceptionHandlerImpl : ReportingExceptionHandler {
    private fun wrapExceptionDetails(throwable: Throwable): String {
        return Log.getStackTraceString(throwable)
    }

    override fun handle(e: Exception?): EventError {
        var exception: Throwable? = e
        // Only one level is unwrapped, and a TrackableException with no cause is reported as
        // itself.
        if (exception is TrackableException && exception.cause != null) {
            exception = exception.cause!!
        }

        if (exception == null) {
            return EventError("ok", 0, "")
        }

        // This value is kept only for a VpnTransportException whose code counts as a transport
        // error; every other branch replaces it.
        var trackCode: Int = VpnException.trackerErrorCode(exception)
        val trackDetails: String = wrapExceptionDetails(exception)
        val trackMessage: String = VpnException.formatTrackerName(exception)

        // Map the exception type onto the tracker error code
        if (exception is VpnTransportException) {
            if (!VpnTransportException.isTransportError(exception.getCode())) {
                trackCode = 1
            }
        } else if (exception is NetworkChangeVpnException || exception is CaptivePortalException) {
            trackCode = 4
        } else if (exception is ConnectionCancelledException) {
            trackCode = 6
        } else {
            trackCode = 1
        }

        // Example: a formatted name "Err" is only 3 characters long, so it becomes the placeholder
        // text.
        val trackError: String = if (trackMessage.isBlank() || trackMessage.length < 5) {
            "UnknownError: check details"
        } else {
            trackMessage
        }

        return EventError(trackError, trackCode, trackDetails)
    }

    /**
     * This is true for any VpnException except the two permission exceptions, and false for null.
     */
    override fun needNetworkTestOnDisconnect(e: Exception?): Boolean =
        e is VpnException && e !is VpnPermissionDeniedException && e !is VpnPermissionRevokedException
}
