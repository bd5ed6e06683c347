package unified.vpn.sdk;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * An inflated tracker: its transport and the collectors that add details to each event.
 */
class TrackerData {
    @NonNull
    private final ITrackerTransport transport;
    @NonNull
    private final List<BaseInfoCollector> collectors;

    /**
     * The list is kept as given, not copied; it may be empty.
     */
    TrackerData(@NonNull ITrackerTransport transport, @NonNull List<BaseInfoCollector> collectors) {
        this.transport = transport;
        this.collectors = collectors;
    }

    @NonNull
    public ITrackerTransport getTransport() {
        return transport;
    }

    @NonNull
    public List<BaseInfoCollector> getCollectors() {
        return collectors;
    }
}
