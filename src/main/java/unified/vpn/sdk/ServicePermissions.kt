package unified.vpn.sdk

import android.content.Context
import d.AsyncTaskRunner
import d.CancellationToken

/**
 * Starts and stops the shadow activity that requests VPN permission.
 */
internal class ServicePermissions(private val context: Context) {

    fun start(cancellationToken: CancellationToken): AsyncTaskRunner<Void> =
        StartVPNServiceShadowActivity.start(context, cancellationToken)

    fun stop() {
        StartVPNServiceShadowActivity.stop(context)
    }

}
