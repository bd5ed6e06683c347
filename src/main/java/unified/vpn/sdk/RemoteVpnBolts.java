/*
 * Turns each callback-based query of RemoteVpn into a Bolts task. It passes a
 * BoltsExtensions.CallbackTask as the callback and returns that object's task. The task gets
 * whatever RemoteVpn reports to the callback, including a failed bind, and RemoteVpn reports on
 * the Bolts background executor.
 */
package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;

import bolts.Task;

/**
 * The queries of {@link RemoteVpn} as tasks.
 */
class RemoteVpnBolts {

    @NonNull
    final RemoteVpn delegate;

    RemoteVpnBolts(@NonNull RemoteVpn delegate) {
        this.delegate = delegate;
    }

    @NonNull
    public Task<VpnState> getState() {
        BoltsExtensions.CallbackTask<VpnState> callback = new BoltsExtensions.CallbackTask<>();
        delegate.getState(callback);
        return callback.getTask();
    }

    @NonNull
    public Task<TrafficStats> getTrafficStats() {
        BoltsExtensions.CallbackTask<TrafficStats> callback = new BoltsExtensions.CallbackTask<>();
        delegate.getTrafficStats(callback);
        return callback.getTask();
    }

    @NonNull
    public Task<ConnectionStatus> getConnectionStatus() {
        BoltsExtensions.CallbackTask<ConnectionStatus> callback = new BoltsExtensions.CallbackTask<>();
        delegate.getConnectionStatus(callback);
        return callback.getTask();
    }

    /**
     * Resolves to null before the first start.
     */
    @NonNull
    public Task<VpnServiceCredentials> getLastCredentials() {
        BoltsExtensions.CallbackTask<VpnServiceCredentials> callback = new BoltsExtensions.CallbackTask<>();
        delegate.getLastCredentials(callback);
        return callback.getTask();
    }

    /**
     * The operation number and params go to the service unchanged, and the service's answer Bundle
     * becomes the task's result.
     */
    @NonNull
    public Task<Bundle> transportBundleOperation(int operation, @NonNull Bundle params) {
        BoltsExtensions.CallbackTask<Bundle> callback = new BoltsExtensions.CallbackTask<>();
        delegate.transportBundleOperation(operation, params, callback);
        return callback.getTask();
    }
}
