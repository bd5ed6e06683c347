/*
 * Fans each traffic update, with its sent and received byte counts, out to the event bus and to a
 * fixed list of listeners.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Posts each traffic update as a VpnTrafficEvent, then hands it to every traffic listener on the
 * executor.
 */
class CompositeTrafficListener implements TrafficListener {

    @NonNull
    private final List<TrafficListener> trafficListeners;
    @NonNull
    private final EventBus eventBus;
    @NonNull
    private final Logger logger;
    @NonNull
    private final Executor executor;

    CompositeTrafficListener(@NonNull List<TrafficListener> trafficListeners,
                             @NonNull EventBus eventBus,
                             @NonNull Logger logger,
                             @NonNull Executor executor) {
        this.trafficListeners = trafficListeners;
        this.eventBus = eventBus;
        this.logger = logger;
        this.executor = executor;
    }

    @Override
    public void onTrafficUpdate(long bytesTx, long bytesRx) {
        // The bus post happens on the caller's thread before the executor task is queued, so bus
        // subscribers get the update even when the listeners run later.
        eventBus.post(new VpnTrafficEvent(bytesTx, bytesRx));
        executor.execute(() -> {
            for (TrafficListener listener : trafficListeners) {
                try {
                    listener.onTrafficUpdate(bytesTx, bytesRx);
                } catch (Throwable e) {
                    logger.error(e);
                }
            }
        });
    }
}
