package unified.vpn.sdk;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * On each new network, asks for the VPN to be on (StateSwitchEvent with CONNECTED, which
 * UnifiedSdkConcrete answers by restarting an idle VPN) when a matching CNL config enables it, or
 * when the VPN was connected before the switch and no matching config disables it.
 */
class CnlSwitchHandler implements ConnectionListener, BusListener {
    @NonNull
    private static final Logger LOGGER = Logger.create("CnlSwitchHandler");

    @NonNull
    private final CnlConfigService cnlConfigService;
    @NonNull
    private final EventBus eventBus;
    @NonNull
    private final UnifiedSdkConfigSource configSource;
    @NonNull
    private final Executor executor;
    /**
     * Written from bus events and read on network changes, which may come on other threads.
     */
    @Nullable
    private volatile VpnState vpnState;

    public CnlSwitchHandler(@NonNull CnlConfigService cnlConfigService,
                            @NonNull ConnectionObserver connectionObserver,
                            @NonNull EventBus eventBus,
                            @NonNull UnifiedSdkConfigSource configSource,
                            @NonNull Executor executor) {
        this.cnlConfigService = cnlConfigService;
        this.eventBus = eventBus;
        this.configSource = configSource;
        this.executor = executor;
        eventBus.register(this);
        connectionObserver.start("CnlSwitchHandler", this);
    }

    @Override
    public void onReceiveEvent(Object event) {
        if (event instanceof VpnStateEvent) {
            // Only the latest state is kept; null until the first VpnStateEvent.
            vpnState = ((VpnStateEvent) event).getVpnState();
        }
    }

    @Override
    public void onNetworkChange(@NonNull ConnectionInfo info) {
        if (!info.isConnected()) {
            return;
        }
        // Taken now, before the VPN reacts to the new network.
        switchState(vpnState);
    }

    private void switchState(@Nullable VpnState stateBefore) {
        configSource.loadRegisteredClients().continueWith(task -> {
            List<ClientInfo> clients = task.getResult();
            // No clients loaded: nothing to switch.
            if (clients == null) {
                return null;
            }
            for (ClientInfo client : clients) {
                boolean enable = false;
                boolean disable = false;
                for (CnlConfig config : cnlConfigService.matchingConfigs(client.getCarrierId())) {
                    // Any one matching config sets its flag; both flags can be true at once.
                    enable |= config.getAction() == CnlConfig.Action.ENABLE;
                    disable |= config.getAction() == CnlConfig.Action.DISABLE;
                }
                // ENABLE wins over DISABLE: with both flags true the event is still posted. With
                // neither, the VPN comes back only if it was connected.
                if (enable || (!disable && stateBefore == VpnState.CONNECTED)) {
                    LOGGER.debug("Network changed, VPN of %s should be on", client.getCarrierId());
                    eventBus.post(new StateSwitchEvent(new Pair<>(VpnState.CONNECTED, client)));
                }
            }
            return null;
        }, executor);
    }
}
