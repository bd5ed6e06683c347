package unified.vpn.sdk

import android.content.Context
import android.os.Bundle

/**
 * Finds out whether the network sits behind a captive portal: completes the callback when it
 * does not, fails it with a CaptivePortalException when it does.
 */
interface CaptivePortalChecker {
    /**
     * router may be null; the answer comes only through the callback, never a return value.
     */
    fun checkCaptivePortal(context: Context, router: VpnRouter?, callback: CompletableCallback, extra: Bundle)
}
