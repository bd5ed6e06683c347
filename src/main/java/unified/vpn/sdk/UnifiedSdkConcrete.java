/*
 * Builds the per-carrier set of SDK services (VPN, backend, config, CNL and remote config) from
 * dependencies supplied by DepsLocator, and publishes the VPN, backend and config into
 * CarrierDepsHolder under the client's carrier id. After construction it listens on the shared
 * event bus. A login event for its carrier triggers a remote config load. A state switch for its
 * carrier re-reads the VPN state and may restart the VPN from the last stored start config.
 * clear() cancels that bus subscription and clears the VPN. getInfo() builds an SdkInfo on a
 * background thread.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.google.gson.Gson;

import bolts.Task;

class UnifiedSdkConcrete implements UnifiedSdk {

    @NonNull
    private final Config config;
    @NonNull
    private final RemoteConfig remoteConfig;
    @NonNull
    private final VpnImpl vpn;
    @NonNull
    private final CarrierCnl cnl;
    @NonNull
    private final BackendImpl backend;
    @NonNull
    private final EventBus.BusSubscription busSubscription;
    @NonNull
    private final ClientInfo clientInfo;
    @NonNull
    private final UnifiedSdkConfig sdkConfig;
    @NonNull
    private final DeviceIDProvider deviceIDProvider;

    /**
     * The order matters only where a value is reused: the Gson instance from DepsLocator is shared
     * by the CNL, the remote config repository and the config factory, and `info.getCarrierId()`
     * scopes each store and registry entry to this carrier.
     */
    public UnifiedSdkConcrete(@NonNull ClientInfo info, @NonNull UnifiedSdkConfig sdkConfig) {
        this.clientInfo = info;
        this.sdkConfig = sdkConfig;

        // Passed as arguments to the providers for PartnerApi, CredentialsRepository, both
        // AccessTokenRepository requests, CarrierBackend and RemoteConfigLoader, so they can use
        // the client info under the key "client".
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("client", info);

        CarrierDepsHolder carrierDepsHolder =
                DepsLocator.instance().provide(CarrierDepsHolder.class);

        final KeyValueStorage storage = DepsLocator.instance().provide(KeyValueStorage.class);
        final UnifiedSdkConfigSource configSource = DepsLocator.instance().provide(UnifiedSdkConfigSource.class);
        final SwitcherParametersReader switcherParametersReader = DepsLocator.instance()
                .provide(SwitcherParametersReader.class);
        deviceIDProvider = DepsLocator.instance().provide(DeviceIDProvider.class);
        final EventBus bus = DepsLocator.instance().provide(EventBus.class);
        final RemoteVpnBolts remoteVpn = DepsLocator.instance().provide(RemoteVpnBolts.class);
        final PartnerApi partnerApi = DepsLocator.instance().provide(PartnerApi.class, arguments);
        final CredentialsRepository credentialsRepository = DepsLocator.instance().provide(CredentialsRepository.class, arguments);

        // The executor comes from `UnifiedSdkDeps.executor(sdkConfig.getMode())`; the backend and
        // CNL below get their executors from the same call, so the configured callback mode
        // governs all three.
        CarrierVpn vpnConcrete = new CarrierVpn(
                UnifiedSdkGlobal.getContext(),
                remoteVpn,
                credentialsRepository,
                info,
                configSource,
                bus,
                switcherParametersReader,
                UnifiedSdkDeps.executor(sdkConfig.getMode())
        );
        // Registering under the carrier id lets code that resolves services by carrier id through
        // CarrierDepsHolder reach this instance's VPN.
        carrierDepsHolder.vpns.put(
                info.getCarrierId(),
                vpnConcrete
        );
        vpn = new VpnImpl(vpnConcrete);

        // This repository is handed to BackendImpl; getInfo() later reads the token through
        // `backend.getAccessToken()`.
        final AccessTokenRepository backendAccessTokenRepository =
                DepsLocator.instance().provide(AccessTokenRepository.class, arguments);


        CarrierBackend backendConcrete = DepsLocator.instance().provide(CarrierBackend.class, arguments);
        backend = new BackendImpl(
                backendConcrete,
                backendAccessTokenRepository,
                UnifiedSdkDeps.executor(sdkConfig.getMode())
        );
        carrierDepsHolder.backends.put(
                info.getCarrierId(),
                backendConcrete
        );
        Gson gson = DepsLocator.instance().provide(Gson.class);
        // Each instance creates its own single-thread executor for the CNL, in addition to the
        // mode-dependent one.
        cnl = new CarrierCnl(
                gson,
                storage,
                info.getCarrierId(),
                bus,
                Executors.newSingleThreadExecutor(),
                UnifiedSdkDeps.executor(sdkConfig.getMode())
        );
        final RemoteConfigLoader remoteConfigLoader = DepsLocator.instance().provide(RemoteConfigLoader.class, arguments);
        final RemoteConfigAccess remoteConfigAccess = DepsLocator.instance().provide(RemoteConfigAccess.class);
        // Stored remote config is scoped by carrier id, while the loader obtained above fetches
        // it.
        final RemoteConfigRepository remoteConfigRepositoryConcrete =
                new RemoteConfigRepository(
                        gson,
                        remoteConfigAccess,
                        info.getCarrierId()
                );
        remoteConfig = new CarrierRemoteConfig(
                remoteConfigRepositoryConcrete,
                remoteConfigLoader
        );

        final AccessTokenRepository tokenRepository = DepsLocator.instance().provide(AccessTokenRepository.class, arguments);
        // The access token is passed as a method reference, so the config service reads the token
        // from the repository whenever it calls the supplier instead of receiving a value fixed at
        // construction time.
        Config configServiceConcrete = CarrierConfigFactory.Companion.create(
                gson,
                tokenRepository::getAccessToken,
                storage,
                partnerApi,
                info.getCarrierId()
        );
        carrierDepsHolder.configs.put(
                info.getCarrierId(),
                configServiceConcrete
        );
        config = configServiceConcrete;
        // The subscription is kept in a field so that clear() can cancel it. The bus is shared by
        // every instance, which is why each branch first checks the event's carrier id.
        busSubscription = bus.register(m -> {
            // Only react to events of this instance's carrier
            if (m instanceof CarrierLoginEvent) {
                final CarrierLoginEvent event = (CarrierLoginEvent) m;
                if (event.getCarrier().equals(info.getCarrierId())) {
                    // The loader receives the literal 0L together with the extras carried by the
                    // login event.
                    remoteConfigLoader.loadConfig(
                            0L,
                            event.getExtras()
                    );
                }
            }

            if (m instanceof StateSwitchEvent) {
                final StateSwitchEvent stateSwitchEvent = (StateSwitchEvent) m;
                // The carrier id is taken from the second element of the event's state pair;
                // events for any other carrier end the handler here.
                if (!stateSwitchEvent.getState()
                        .second
                        .getCarrierId()
                        .equals(info.getCarrierId())) {
                    return;
                }
                // The current state is fetched asynchronously through UnifiedSdk.getVpnState
                // rather than taken from the event. Example: if the event's first value is
                // CONNECTED and the fetched state is IDLE, a restart follows; if the fetched state
                // is anything else, nothing happens.
                UnifiedSdk.getVpnState(new Callback<VpnState>() {
                    @Override
                    public void success(@NonNull VpnState vpnState) {
                        if (stateSwitchEvent.getState().first == VpnState.CONNECTED && vpnState == VpnState.IDLE) {
                            // Connection dropped to idle: start again with the last start config
                            final UnifiedSdkGlobal unifiedSdkGlobal = UnifiedSdkGlobal.getInstance();
                            // If loading the last start config yields a null result, including
                            // when the load task fails, no start is attempted.
                            unifiedSdkGlobal.configSource
                                    .loadLastStart()
                                    .continueWith(task -> {
                                        SessionConfig sessionConfig = task.getResult();
                                        if (sessionConfig != null) {
                                            // The session config is tagged with the reason
                                            // "a_network" before it is reused, and its completion
                                            // is ignored through CompletableCallback.EMPTY.
                                            sessionConfig.updateReason("a_network");
                                            vpn.start(sessionConfig, CompletableCallback.EMPTY);
                                        }
                                        return null;
                                    });
                        }
                    }

                    // A failure to read the VPN state is dropped, so no restart happens in that
                    // case.
                    @Override
                    public void failure(@NonNull VpnException e) {

                    }
                });

            }
        });
    }

    @Override
    public void clear() {
        // Cancelling first means the bus handler can no longer call vpn.start on a VPN that is
        // being cleared.
        busSubscription.cancel();
        vpn.clear();
    }

    @NonNull
    @Override
    public Config getConfig() {
        return config;
    }

    @NonNull
    @Override
    public RemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    @NonNull
    @Override
    public Vpn getVpn() {
        return vpn;
    }

    @NonNull
    @Override
    public Backend getBackend() {
        return backend;
    }

    @NonNull
    @Override
    public Cnl getCnl() {
        return cnl;
    }

    @Override
    public void getInfo(@NonNull Callback<SdkInfo> callback) {
        // The work runs through Task.callInBackground, so the callback is invoked on that
        // background thread rather than on the callback executor used by UnifiedSdk's static
        // methods.
        Task.callInBackground(() -> {
            // Builds the device info map for this carrier, passing null as the first argument and
            // honouring the client's clear-device-id flag, and then reads only the device id
            // entry.
            String deviceId = DeviceInfo
                    .from(UnifiedSdkGlobal.getContext(), deviceIDProvider)
                    .asMap(null, clientInfo.getCarrierId(), clientInfo.isClearDeviceId())
                    .get(DeviceInfo.KEY_DEVICE_ID);
            // A missing device id becomes an empty string, so the callback's success path is the
            // one taken in both branches.
            if (deviceId != null) {
                callback.success(
                        new SdkInfo(
                                deviceId,
                                clientInfo.getCarrierId(),
                                backend.getAccessToken()
                        )
                );
            } else {
                callback.success(
                        new SdkInfo(
                                "",
                                clientInfo.getCarrierId(),
                                backend.getAccessToken()
                        )
                );
            }
            return null;
        });
    }

    @NonNull
    public UnifiedSdkConfig getSdkConfig() {
        return sdkConfig;
    }

}
