package unified.vpn.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Builds the observers of the system's network changes.
 */
public interface ConnectionObserverFactory {

    /**
     * Each call builds a new observer with its own callback registration.
     */
    ConnectionObserverFactory DEFAULT = ConnectionObserver::new;

    @NonNull
    ConnectionObserver create(@NonNull Context context, @NonNull ScheduledExecutorService executor);
}
