package unified.vpn.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import bolts.Task;

/**
 * Unified sdk
 */
public interface UnifiedSdk {

    /**
     * An empty country code selects the optimal location rather than a named one.
     */
    String COUNTRY_OPTIMAL = "";
    /**
     * Name under which the no-name getInstance overloads register and look up the sdk instance.
     */
    String DEFAULT = "[vpnAccess]";

    /**
     * Configures sdk dependencies and creates the global sdk state.
     */
    static void init(@NonNull Context context) {
        // Dependencies are configured before the global state is built, because the global state
        // is created from the same context and the instance constructors later pull services from
        // the locator.
        UnifiedSdkDeps.configure(context);
        SdkInitProvider.global = new UnifiedSdkGlobal(context);
    }

    /**
     * Register listener of {@link VpnState}
     */
    static void addVpnStateListener(@NonNull VpnStateListener listener) {
        // Throws or fails if init has not run, since every static helper here reads the global
        // instance.
        UnifiedSdkGlobal instance = UnifiedSdkGlobal.getInstance();
        StateVpnListener stateVpnListener = new StateVpnListener(listener);
        // The listener set is shared across threads, so every add and remove locks on the set
        // itself.
        synchronized (instance.vpnStateListeners) {
            instance.vpnStateListeners.add(stateVpnListener);
        }
        // A new listener gets the current state once right away, so it does not wait for the next
        // change to learn where the VPN stands.
        getVpnState(new Callback<VpnState>() {
            @Override
            public void success(@NonNull VpnState state) {
                // Delivery goes through the callback executor, so listeners never run on the
                // thread that completed the state query.
                Task.call(
                        () -> {
                            stateVpnListener.vpnStateChanged(state);
                            return null;
                        },
                        UnifiedSdkGlobal.CALLBACK_EXECUTOR,
                        null
                );
            }

            @Override
            public void failure(@NonNull VpnException e) {
                Task.call(
                        () -> {
                            stateVpnListener.vpnError(e);
                            return null;
                        },
                        UnifiedSdkGlobal.CALLBACK_EXECUTOR,
                        null
                );
            }
        });
    }

    /**
     * Unregister listener of {@link VpnState}
     */
    static void removeVpnStateListener(@NonNull VpnStateListener listener) {
        UnifiedSdkGlobal instance = UnifiedSdkGlobal.getInstance();
        synchronized (instance.vpnStateListeners) {
            // Removal wraps the listener in a fresh StateVpnListener, so it only matches if
            // StateVpnListener compares equal by the wrapped listener.
            instance.vpnStateListeners.remove(new StateVpnListener(listener));
        }
    }

    /**
     * Register listener of Vpn Call methods
     */
    static void addVpnCallListener(@NonNull VpnCallback callback) {
        synchronized (UnifiedSdkGlobal.getInstance().vpnCallbacks) {
            UnifiedSdkGlobal.getInstance().vpnCallbacks.add(callback);
        }
    }

    /**
     * Unregister listener of Vpn Call methods
     */
    static void removeVpnCallListener(@NonNull VpnCallback callback) {
        synchronized (UnifiedSdkGlobal.getInstance().vpnCallbacks) {
            UnifiedSdkGlobal.getInstance().vpnCallbacks.remove(callback);
        }
    }

    /**
     * Register listener of Traffic info
     */
    static void addTrafficListener(@NonNull TrafficListener trafficListener) {
        UnifiedSdkGlobal instance = UnifiedSdkGlobal.getInstance();
        synchronized (instance.trafficCallbacks) {
            instance.trafficCallbacks.add(trafficListener);
        }
        // As with state listeners, the new traffic listener gets one immediate reading; a null
        // result is skipped rather than reported as zero traffic.
        instance.remoteVpn.getTrafficStats().continueWith(task -> {
            TrafficStats stats = task.getResult();
            if (stats != null) {
                trafficListener.onTrafficUpdate(stats.getBytesTx(), stats.getBytesRx());
            }
            return null;
        }, UnifiedSdkGlobal.CALLBACK_EXECUTOR, null);
    }

    /**
     * Remove traffic stats listener
     *
     * @param trafficListener traffic stats listener
     */
    static void removeTrafficListener(@NonNull TrafficListener trafficListener) {
        synchronized (UnifiedSdkGlobal.getInstance().trafficCallbacks) {
            UnifiedSdkGlobal.getInstance().trafficCallbacks.remove(trafficListener);
        }
    }

    static void getTrafficStats(@NonNull Callback<TrafficStats> callback) {
        UnifiedSdkGlobal instance = UnifiedSdkGlobal.getInstance();
        // The result or failure reaches the callback on the callback executor.
        instance.remoteVpn.getTrafficStats().continueWith(BoltsExtensions.callbackContinue(callback), UnifiedSdkGlobal.CALLBACK_EXECUTOR, null);
    }

    /**
     * Sets whether fallback urls are used.
     */
    static void setUseFallbackUrls(boolean useFallbackUrls) {
        UnifiedSdkGlobal.getInstance().setUseFallbackUrls(useFallbackUrls);
    }

    /**
     * Sets logging level
     */
    static void setLoggingLevel(int loggingLevel) {
        UnifiedSdkGlobal.setLoggingLevel(loggingLevel);
    }

    /**
     * Enables or disables analytics
     */
    static void setAnalyticsEnabled(boolean enabled) {
        UnifiedSdkGlobal.setAnalyticsEnabled(enabled);
    }

    /**
     * Enables or disables SDK reconnection
     */
    static void setReconnectionEnabled(boolean enabled) {
        UnifiedSdkGlobal.setReconnectionEnabled(enabled);
    }

    /**
     * Get {@link VpnState} as callback
     */
    static void getVpnState(@NonNull Callback<VpnState> callback) {
        UnifiedSdkGlobal.getInstance().remoteVpn.getState().continueWith(BoltsExtensions.callbackContinue(callback), UnifiedSdkGlobal.CALLBACK_EXECUTOR, null);
    }

    /**
     * Get current status of VPN
     */
    static void getStatus(@NonNull Callback<SessionInfo> statusCallback) {
        UnifiedSdkGlobal.getInstance().getStatus(statusCallback);
    }

    /**
     * @param transportConfigs transport configs
     */
    static void update(
            @NonNull List<TransportConfig> transportConfigs,
            @NonNull CompletableCallback completableCallback) {
        UnifiedSdkGlobal.update(transportConfigs, completableCallback);
    }

    static void update(@NonNull UnifiedSdkConfig.CallbackMode mode) {
        UnifiedSdkGlobal.update(mode);
    }

    static void update(@NonNull List<String> urls) {
        UnifiedSdkGlobal.update(urls);
    }

    /**
     * Updates the notification config.
     */
    static void update(@NonNull SdkNotificationConfig config) {
        UnifiedSdkGlobal.update(config);
    }

    /**
     * Get UnifiedSdk instance if already initialized.
     *
     * @param name - instance name to get
     * @return UnifiedSdk instance
     */
    @NonNull
    static UnifiedSdk getInstance(@NonNull String name) {
        // Looks up only instances already created by one of the getInstance overloads that take
        // ClientInfo.
        UnifiedSdkConcrete instance = UnifiedSdkGlobal.getInstance().sdkMap.get(name);
        // An unknown name fails here instead of returning null, so callers must create the
        // instance first.
        Objects.requireNonNull(instance, "Cannot find initialized sdk instance with name " + name);
        return instance;
    }

    /**
     * Get UnifiedSdk instance if already initialized.
     */
    @NonNull
    static UnifiedSdk getInstance() {
        return getInstance(DEFAULT);
    }

    /**
     * Get or initialize new UnifiedSdk instance.
     */
    @NonNull
    static UnifiedSdk getInstance(
            @NonNull ClientInfo info,
            @NonNull UnifiedSdkConfig sdkConfig
    ) {
        // Same as the named form, using the default name.
        return getInstance(DEFAULT, info, sdkConfig);
    }

    /**
     * Get or initialize new UnifiedSdk instance with default name and default config.
     */
    @NonNull
    static UnifiedSdk getInstance(@NonNull ClientInfo info) {
        // Uses a freshly built default config, which only takes effect if no instance with the
        // default name exists yet.
        return getInstance(DEFAULT, info, UnifiedSdkConfig
                .newBuilder()
                .build());
    }

    /**
     * Get or initialize new UnifiedSdk instance.
     *
     * @param name      - name of instance. Can be used later
     * @param info      - instance info
     * @param sdkConfig - instance configuration
     */
    @NonNull
    static UnifiedSdk getInstance(
            @NonNull String name,
            @NonNull ClientInfo info,
            @NonNull UnifiedSdkConfig sdkConfig
    ) {
        // Locking on the global object makes the check-then-create atomic, so two callers with the
        // same name get one shared instance.
        synchronized (UnifiedSdkGlobal.getInstance()) {
            UnifiedSdkConcrete current = UnifiedSdkGlobal.getInstance().sdkMap.get(name);
            // An existing instance is returned as is; the info and config passed on a later call
            // are ignored.
            if (current == null) {
                current = new UnifiedSdkConcrete(info, sdkConfig);
                // Registration happens before the map insert, both under the same lock, so no
                // caller sees the instance without its registration.
                UnifiedSdkGlobal.getInstance().registered(name, info, sdkConfig);
                UnifiedSdkGlobal.getInstance().sdkMap.put(name, current);
            }
            return current;
        }
    }

    static void clearInstances() {
        synchronized (UnifiedSdkGlobal.getInstance()) {
            // clearInstance removes keys from this same map while the loop walks its key set, so
            // whether this loop completes depends on the map type.
            Set<String> keySet = UnifiedSdkGlobal.getInstance().sdkMap.keySet();
            for (String key : keySet) {
                clearInstance(key);
            }
        }
    }

    static void clearInstance(@NonNull String name) {
        synchronized (UnifiedSdkGlobal.getInstance()) {
            // A missing name is tolerated: nothing is cleared, but unregister still runs.
            UnifiedSdk sdk = UnifiedSdkGlobal.getInstance().sdkMap.remove(name);
            if (sdk != null) {
                sdk.clear();
            }
        }
        // Runs outside the lock; the map entry is already gone by then.
        UnifiedSdkGlobal.getInstance().unregister(name);
    }

    /**
     * @return vpn service
     */
    @NonNull
    Vpn getVpn();

    /**
     * @return backend service
     */
    @NonNull
    Backend getBackend();

    /**
     * @return config service
     */
    @NonNull
    Config getConfig();

    /**
     * @return cnl service
     */
    @NonNull
    Cnl getCnl();

    /**
     * @return RemoteConfig service
     */
    @NonNull
    RemoteConfig getRemoteConfig();

    /**
     * Get information about SDK
     */
    void getInfo(@NonNull Callback<SdkInfo> callback);

    /**
     * Clear instance resources
     */
    void clear();
}
