/*
 * Shares one default-network callback among any number of listeners. start adds a listener and
 * registers the callback only when none is registered yet. The subscription it returns removes
 * that listener on cancel, and unregisters the callback once the list is empty. Each callback
 * event snapshots the listener list under the object lock and delivers the snapshot on the
 * executor, so a listener that cancels during delivery does not disturb the loop.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Follows the system's default network through ConnectivityManager's default network callback
 * and reports each change to the started listeners on the executor. The callback is registered
 * while at least one listener is started.
 */
public class ConnectionObserver {

    @NonNull
    private static final Logger LOGGER = Logger.create("ConnectionObserver");

    @NonNull
    private final Context context;
    @NonNull
    private final ScheduledExecutorService executor;
    @NonNull
    private final List<ConnectionListener> listeners = new ArrayList<>();
    @Nullable
    private ConnectivityManager.NetworkCallback networkCallback;

    public ConnectionObserver(@NonNull Context context, @NonNull ScheduledExecutorService executor) {
        this.context = context;
        this.executor = executor;
    }

    @NonNull
    public synchronized ConnectionSubscription start(@NonNull String tag, @NonNull ConnectionListener listener) {
        LOGGER.debug("Start observing network changes for %s", tag);
        // A listener started twice is in the list twice and gets each change twice; each cancel
        // removes one entry.
        listeners.add(listener);
        // If an earlier registration failed, networkCallback is still null, so each later start
        // tries to register again.
        if (networkCallback == null) {
            register();
        }
        return () -> stop(tag, listener);
    }

    private synchronized void stop(@NonNull String tag, @NonNull ConnectionListener listener) {
        LOGGER.debug("Stop observing network changes for %s", tag);
        // Unregisters only when this call really removed an entry and none remain; a repeated
        // cancel after its entry is gone changes nothing.
        if (listeners.remove(listener) && listeners.isEmpty() && networkCallback != null) {
            ConnectivityManager cm = connectivityManager();
            if (cm != null) {
                cm.unregisterNetworkCallback(networkCallback);
            }
            networkCallback = null;
        }
    }

    private void register() {
        ConnectivityManager cm = connectivityManager();
        if (cm == null) {
            LOGGER.warning("No ConnectivityManager, network changes are not observed");
            return;
        }
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                // Capabilities are read when the change is reported and can be null if the network
                // is already gone; ConnectionInfo accepts that.
                notifyListeners(new ConnectionInfo(network, cm.getNetworkCapabilities(network)));
            }

            @Override
            public void onLost(@NonNull Network network) {
                // A lost network is reported as an info with no network, which isConnected reads
                // as disconnected.
                notifyListeners(new ConnectionInfo(null, null));
            }
        };
        try {
            cm.registerDefaultNetworkCallback(callback);
            // Stored only after registration succeeds, so stop never unregisters a callback that
            // the system refused.
            networkCallback = callback;
        } catch (RuntimeException e) {
            LOGGER.error(e, "Unable to register the network callback");
        }
    }

    private void notifyListeners(@NonNull ConnectionInfo info) {
        List<ConnectionListener> targets;
        synchronized (this) {
            targets = new ArrayList<>(listeners);
        }
        LOGGER.debug("Network changed: %s", info);
        executor.execute(() -> {
            for (ConnectionListener listener : targets) {
                try {
                    listener.onNetworkChange(info);
                } catch (Throwable e) {
                    LOGGER.error(e, "Listener failed on network change");
                }
            }
        });
    }

    @Nullable
    private ConnectivityManager connectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
