package unified.vpn.sdk;

import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The default network after a change, with its capabilities; both null once it is lost.
 */
public class ConnectionInfo {

    /**
     * A network can be present while its capabilities are null, since the system may have none to
     * report for it.
     */
    @Nullable
    private final Network network;
    @Nullable
    private final NetworkCapabilities capabilities;

    public ConnectionInfo(@Nullable Network network, @Nullable NetworkCapabilities capabilities) {
        this.network = network;
        this.capabilities = capabilities;
    }

    /**
     * Only the network decides this; capabilities play no part.
     */
    public boolean isConnected() {
        return network != null;
    }

    @NonNull
    @Override
    public String toString() {
        return "ConnectionInfo{network=" + network + ", capabilities=" + capabilities + '}';
    }
}
