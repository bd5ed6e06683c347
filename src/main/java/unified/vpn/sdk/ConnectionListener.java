package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * Told each time the system reports a change of the default network.
 */
public interface ConnectionListener {

    /**
     * Called on the observer's executor. An exception thrown here is logged and skipped.
     */
    void onNetworkChange(@NonNull ConnectionInfo info);
}
