package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * Wraps a listener added through UnifiedSdk; equal to any other wrapper of the same listener, so
 * removal with a fresh wrapper finds it.
 */
class StateVpnListener implements VpnStateListener {

    @NonNull
    private final VpnStateListener listener;

    StateVpnListener(@NonNull VpnStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void vpnStateChanged(@NonNull VpnState vpnState) {
        listener.vpnStateChanged(vpnState);
    }

    @Override
    public void vpnError(@NonNull VpnException e) {
        listener.vpnError(e);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares the wrapped listeners, so a fresh wrapper around the same listener equals the
        // stored one.
        return o instanceof StateVpnListener && listener.equals(((StateVpnListener) o).listener);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: the hash of the wrapped listener.
        return listener.hashCode();
    }
}
