/*
 * Fans VPN state changes and errors out to an event bus and a list of listeners. Each call logs
 * the report, posts an event on the bus on the calling thread, then hands the listener loop to the
 * executor, so listeners run after the post and possibly on another thread.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import bolts.Task;

import java.util.List;
import java.util.concurrent.Executor;

class CompositeVpnListener implements VpnStateListener {

    @NonNull
    private final List<VpnStateListener> vpnStateListeners;
    @NonNull
    private final EventBus eventBus;
    @NonNull
    private final Logger logger;

    @NonNull
    private final Executor executor;

    public CompositeVpnListener(@NonNull List<VpnStateListener> vpnStateListeners, @NonNull EventBus eventBus, @NonNull Logger logger, @NonNull Executor executor) {
        super();
        this.vpnStateListeners = vpnStateListeners;
        this.eventBus = eventBus;
        this.logger = logger;
        this.executor = executor;
    }

    /**
     * Runs on the executor; listeners are called in list order, and if one throws, the rest are
     * skipped and the error stays in the discarded Task.
     */
    private Object notifyVpnError(VpnException vpnException) throws Exception {
        for (VpnStateListener vpnStateListener : vpnStateListeners) {
            vpnStateListener.vpnError(vpnException);
        }
        return null;
    }

    @Override
    public void vpnError(@NonNull VpnException vpnException) {
        // Unlike vpnStateChanged, nothing here is caught, so an exception from the logger or bus
        // reaches the caller.
        logger.debug(vpnException, "Vpn error reported");

        eventBus.post(
                new VpnErrorEvent(vpnException)
        );
        Task.call(() -> notifyVpnError(vpnException), executor, null);
    }

    private Object notifyVpnStateChanged(VpnState vpnState) throws Exception {
        for (VpnStateListener vpnStateListener : vpnStateListeners) {
            vpnStateListener.vpnStateChanged(vpnState);
        }
        return null;
    }

    @Override
    public void vpnStateChanged(@NonNull VpnState vpnState) {
        try {
            logger.debug("Vpn state changed to %s", vpnState);

            eventBus.post(
                    new VpnStateEvent(vpnState)
            );
            Task.call(() -> notifyVpnStateChanged(vpnState), executor, null);
        } catch (Throwable e) {
            logger.error(e);
        }
    }
}
