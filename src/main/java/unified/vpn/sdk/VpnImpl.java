/*
 * Exposes the carrier's VPN through the Vpn interface: start and stop pass their arguments and
 * callback unchanged to the wrapped CarrierVpn, and the package-private clear resets it, so every
 * outcome comes from the carrier.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * The {@link Vpn} an SDK instance hands out, over its carrier's VPN.
 */
class VpnImpl implements Vpn {

    @NonNull
    private final CarrierVpn carrierVpn;

    VpnImpl(@NonNull CarrierVpn carrierVpn) {
        this.carrierVpn = carrierVpn;
    }

    @Override
    public void start(@NonNull SessionConfig sessionConfig, @NonNull CompletableCallback callback) {
        carrierVpn.start(sessionConfig, callback);
    }

    @Override
    public void stop(@NonNull String reason, @NonNull CompletableCallback callback) {
        carrierVpn.stop(reason, callback);
    }

    void clear() {
        carrierVpn.clear();
    }
}
