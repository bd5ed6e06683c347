/*
 * Protects sockets given as raw descriptor numbers. Type 0 hands the socket to the router's
 * bypassSocket. Types 1 and 2 bind it to the Network currently reported by NetworkSource, through
 * SocketHelper's shared descriptor. Any other type, 3 included, returns false.
 */
package unified.vpn.sdk;

import android.net.Network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SocketProtector {
    private static final int INVALID_SOCKET = -1;
    private static final int PROTECT_CELL = 2;
    private static final int PROTECT_DEFAULT = 0;
    private static final int PROTECT_WIFI = 1;
    private static final int PROTECT_ETH = 3;

    @NonNull
    private final Logger logger = Logger.create("SocketProtector");
    @NonNull
    private final NetworkSource networkSource;
    @NonNull
    private final VpnRouter router;

    public SocketProtector(@NonNull VpnRouter router, @NonNull NetworkSource networkSource) {
        this.router = router;
        this.networkSource = networkSource;
    }

    private boolean bindSocket(@NonNull Network network, int socket) {
        try {
            // The shared holder descriptor is pointed at the socket, then bound.
            new SocketHelper.FileDescriptorHolder(socket);
            network.bindSocket(SocketHelper.FileDescriptorHolder.FILE_DESCRIPTOR);
            return true;
        } catch (Exception e) {
            this.logger.error(e);
            return false;
        }
    }

    /**
     * Works in place: each descriptor that fails is overwritten with -1, so the caller reads the
     * results from its own array; a null array is ignored. For example, [5, 6] where 6 fails
     * becomes [5, -1].
     */
    public void protect(int type, @Nullable int[] sockets) {
        if (sockets != null) {
            for (int index = 0; index < sockets.length; index++) {
                if (!protect(type, sockets[index])) {
                    sockets[index] = INVALID_SOCKET;
                }
            }
        }
    }

    public boolean protect(int socket) {
        return protect(PROTECT_DEFAULT, socket);
    }

    public boolean protect(int type, int socket) {
        Network network = this.networkSource.getNetwork();
        // The default type goes to the router whether or not a network is known.
        if (type == PROTECT_DEFAULT) {
            return this.router.bypassSocket(socket);
        }
        // With no current network, the non-default types return false.
        if (network != null) {
            return protect(socket, type, network);
        }
        return false;
    }

    private boolean protect(int socket, int type, @NonNull Network network) {
        if (type == PROTECT_CELL || type == PROTECT_WIFI) {
            return bindSocket(network, socket);
        }
        return false;
    }
}
