/*
 * Base class for VPN transports. The final startVpn, updateConfig and stopVpn methods forward to
 * abstract hooks that each transport implements. Subclasses report the connection through
 * notifyConnected, notifyDisconnected and notifyTrafficUpdate, which fan out to the registered
 * callbacks. Disconnect errors are also recorded in the shared TransportErrorCollector. Optional
 * features have defaults that do nothing: the performance test, scanned connection counts,
 * persistent tun support, probes and bundle operations.
 */
package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the VPN transports: starts and stops one connection and reports it to its callbacks.
 */
public abstract class VpnTransport {

    @NonNull
    protected final VpnTunFactory vpnTunFactory;
    @NonNull
    protected final TransportErrorCollector transportErrorCollector;
    /**
     * Copy-on-write, so a notify loop iterates over a snapshot; a callback may add or remove
     * callbacks mid-loop without a ConcurrentModificationException, and the change takes effect
     * from the next notification.
     */
    @NonNull
    private final List<VpnTransportCallback> callbacks = new CopyOnWriteArrayList<>();

    public VpnTransport(@NonNull VpnTunFactory vpnTunFactory, @NonNull TransportErrorCollector transportErrorCollector) {
        this.vpnTunFactory = vpnTunFactory;
        this.transportErrorCollector = transportErrorCollector;
    }

    /**
     * Does nothing unless a transport overrides it.
     */
    public void prepareStartVpn(@NonNull Bundle bundle) {
    }

    /**
     * Final, so every start goes through this entry point; exceptions from onStartVpn reach the
     * caller unchanged.
     */
    public final void startVpn(@NonNull VpnServiceCredentials credentials) throws VpnException {
        onStartVpn(credentials);
    }

    public final void updateConfig(@NonNull VpnServiceCredentials credentials) {
        onUpdateConfig(credentials);
    }

    public final void stopVpn() {
        onStopVpn();
    }

    protected abstract void onStartVpn(@NonNull VpnServiceCredentials credentials) throws VpnException;

    protected abstract void onUpdateConfig(@NonNull VpnServiceCredentials credentials);

    protected abstract void onStopVpn();

    @NonNull
    public abstract ConnectionStatus getConnectionStatus();

    @NonNull
    public abstract String getTransportName();

    /**
     * An empty string means the transport reports no version.
     */
    @NonNull
    public String version() {
        return "";
    }

    public void startPerformanceTest(@NonNull String ip, @NonNull String config) {
    }

    public void abortPerformanceTest() {
    }

    public boolean isSupportsPersistTun() {
        return false;
    }

    public int getScannedConnectionsCount(@NonNull String fileName) {
        return 0;
    }

    public void resetScannedConnectionsCount() {
    }

    public int getSessionScannedConnectionsCount() {
        return 0;
    }

    /**
     * Milliseconds a start may take before a stop is treated as cancelling it.
     */
    public long getCancelThreshold() {
        // A threshold of zero is the default for transports that do not override it.
        return 0;
    }

    @NonNull
    public List<NetworkProbe> getTransportSpecificProbes() {
        return Collections.emptyList();
    }

    @NonNull
    public Bundle performBundleOperation(int operation, @NonNull Bundle options) {
        return new Bundle();
    }

    public void performVoidOperation(int operation, @NonNull Bundle bundle) {
    }

    public void addTransportCallback(@NonNull VpnTransportCallback transportCallback) {
        // The contains check skips a duplicate registration, so a callback registered twice is
        // notified once per event.
        if (!callbacks.contains(transportCallback)) {
            callbacks.add(transportCallback);
        }
    }

    public void removeTransportCallback(@NonNull VpnTransportCallback transportCallback) {
        callbacks.remove(transportCallback);
    }

    protected void notifyConnected() {
        for (VpnTransportCallback callback : callbacks) {
            callback.onConnected();
        }
    }

    protected void notifyDisconnected(@NonNull VpnException e) {
        // The error is collected before any callback runs, so it is already recorded when a
        // callback reacts to the disconnect.
        transportErrorCollector.add(e);
        for (VpnTransportCallback callback : callbacks) {
            callback.onDisconnected(e);
        }
    }

    protected void notifyTrafficUpdate(long bytesTx, long bytesRx) {
        for (VpnTransportCallback callback : callbacks) {
            callback.onTrafficUpdate(bytesTx, bytesRx);
        }
    }
}
