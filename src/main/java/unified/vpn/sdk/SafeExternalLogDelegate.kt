/*
 * Wraps an external UnifiedLogDelegate so that an exception thrown while logging never leaves log;
 * the exception's stack trace goes to the Android log instead, and setLogLevel passes straight
 * through.
 */
package unified.vpn.sdk

import android.util.Log

internal class SafeExternalLogDelegate(
    private val external: UnifiedLogDelegate
) : UnifiedLogDelegate() {

    override fun setLogLevel(level: Int) {
        external.setLogLevel(level)
    }

    override fun log(
        priority: Int,
        t: Throwable?,
        tag: String,
        message: String,
        vararg args: Any?
    ) {
        try {
            // With no args, the message goes in as the argument to a "%s" format rather than as
            // the format itself.
            if (args.isNullOrEmpty()) {
                external.log(priority, t, tag, "%s", message)
            } else {
                external.log(priority, t, tag, message, *args)
            }
        } catch (th: Throwable) {
            // fallback to native log
            if (Log.isLoggable(tag, priority)) {
                Log.println(priority, tag, Log.getStackTraceString(th))
            }
        }
    }

}
