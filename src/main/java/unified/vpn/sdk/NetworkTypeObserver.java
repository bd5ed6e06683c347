/*
 * Relays the generic network type code to one optional callback: once right away when observing
 * starts, then again each time the connection observer reports a change. start and onNetworkChange
 * share the callback and subscription fields, and start stops any earlier subscription before
 * setting new ones.
 */
package unified.vpn.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ScheduledExecutorService;

class NetworkTypeObserver implements ConnectionListener {

    @NonNull
    private final Context context;

    @NonNull
    private final ConnectionObserverFactory connectionObserverFactory;

    @NonNull
    private final NetworkTypeSource networkTypeSource;

    @Nullable
    private ConnectionSubscription subscription;

    @Nullable
    private Consumer<Integer> callback;

    public NetworkTypeObserver(
            @NonNull Context context,
            @NonNull NetworkTypeSource networkTypeSource,
            @NonNull ConnectionObserverFactory connectionObserverFactory) {
        this.context = context;
        this.connectionObserverFactory = connectionObserverFactory;
        this.networkTypeSource = networkTypeSource;
    }

    @Override
    public void onNetworkChange(@NonNull ConnectionInfo info) {
        // The change info is ignored and the current type is read again from the source.
        NetworkStatus.GenericNetworkType type = networkTypeSource.getGenericNetworkType(null);
        Consumer<Integer> callback = this.callback;
        if (callback != null) {
            // Callback exceptions are swallowed so one failing listener does not stop later
            // deliveries.
            try {
                callback.accept(type.code());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Replaces any previous callback and cancels any previous subscription; a null listener means
     * changes are observed but nothing is reported.
     */
    public void start(@NonNull ScheduledExecutorService executor, @Nullable Consumer<Integer> listener) {
        stop();
        this.callback = listener;
        ConnectionObserver connectionObserver = connectionObserverFactory.create(context, executor);

        if (listener != null) {
            try {
                // The current type is reported before subscribing, so the listener receives a
                // value before any change event.
                listener.accept(networkTypeSource.getGenericNetworkType(null).code());
            } catch (Exception ignored) {
            }
        }
        this.subscription = connectionObserver.start("NetworkTypeObserver", this);
    }

    public void stop() {
        ConnectionSubscription subscription = this.subscription;
        if (subscription != null) {
            subscription.cancel();
        }
    }

}
