/*
 * Builds the NetworkTypeSource, choosing the implementation by SDK level and keeping the first one
 * built in a static field shared by all factories.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ScheduledExecutorService;

public class NetworkTypeSourceFactory {
    /**
     * Null until the first create call; nothing here sets it back.
     */
    @Nullable
    private static NetworkTypeSource networkTypeSource;

    /**
     * Context, managers and observer factory pass unchanged into whichever source is built.
     */
    @NonNull
    final Context context;

    @NonNull
    final ConnectionObserverFactory connectionObserverFactory;

    @NonNull
    final ManagerProvider managerProvider;

    public NetworkTypeSourceFactory(@NonNull Context context,
                                    @NonNull ManagerProvider managerProvider,
                                    @NonNull ConnectionObserverFactory connectionObserverFactory) {
        this.context = context;
        this.connectionObserverFactory = connectionObserverFactory;
        this.managerProvider = managerProvider;
    }

    @NonNull
    public NetworkTypeSource create(@NonNull ScheduledExecutorService executor) {
        // Later calls ignore their executor and constructor arguments and return the cached
        // source. The class lock guards the static field for every factory instance.
        synchronized (NetworkTypeSourceFactory.class) {
            if (networkTypeSource == null) {
                // API 29 and above get NetworkTypeSourceQ, the one choice here that takes the
                // executor; older devices get NetworkTypeSourceCompat.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    networkTypeSource = new NetworkTypeSourceQ(context, managerProvider, executor, connectionObserverFactory);
                } else {
                    networkTypeSource = new NetworkTypeSourceCompat(context, managerProvider, connectionObserverFactory);
                }
            }
            return networkTypeSource;
        }
    }
}
