/*
 * Listener receiving every new VPN state and each VPN error.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

public interface VpnStateListener {

    void vpnStateChanged(@NonNull VpnState vpnState);

    void vpnError(@NonNull VpnException e);
}
