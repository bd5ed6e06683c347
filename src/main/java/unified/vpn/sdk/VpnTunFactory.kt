package unified.vpn.sdk

import android.os.ParcelFileDescriptor

/**
 * Builds the VPN tunnel (VpnService.Builder.establish()) for a start.
 */
interface VpnTunFactory {
    /**
     * Returns null when the system gives no tunnel, e.g. the VPN permission is missing.
     */
    fun establish(credentials: VpnServiceCredentials): ParcelFileDescriptor?
}
