/*
 * Forwards start and stop to StartVPNServiceShadowActivity with the held context; start also
 * passes the cancellation token and returns that task.
 */
package unified.vpn.sdk

import android.content.Context
import bolts.CancellationToken
import bolts.Task

internal class ServicePermissions(private val context: Context) {

    fun start(cancellationToken: CancellationToken): Task<Void> =
        StartVPNServiceShadowActivity.start(context, cancellationToken)

    fun stop() {
        StartVPNServiceShadowActivity.stop(context)
    }

}
