/*
 * Wraps a VpnRouter with a mutable switch. While bypass is allowed, both socket bypass calls go to
 * the wrapped router. Otherwise they return false without calling it, and setAllowBypass can
 * change this at any time.
 */
package unified.vpn.sdk

import android.os.ParcelFileDescriptor

class ControllableVpnRouter(
    private var allowBypass: Boolean,
    private val vpnRouter: VpnRouter
) : VpnRouter {

    override fun bypassSocket(parcelFileDescriptor: ParcelFileDescriptor): Boolean {
        return if (allowBypass) {
            vpnRouter.bypassSocket(parcelFileDescriptor)
        } else {
            false
        }
    }

    fun setAllowBypass(allowBypass: Boolean) {
        this.allowBypass = allowBypass
    }

    override fun bypassSocket(fd: Int): Boolean {
        return if (allowBypass) {
            vpnRouter.bypassSocket(fd)
        } else {
            false
        }
    }
}
