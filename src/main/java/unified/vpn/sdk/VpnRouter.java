/*
 * Lets a socket, given as a raw descriptor number or as a ParcelFileDescriptor, be routed outside
 * the tunnel; each call returns whether the bypass was applied.
 */
package unified.vpn.sdk;

import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

/**
 * Lets a socket's traffic go around the VPN tunnel.
 */
public interface VpnRouter {

    /**
     * Bypasses nothing.
     */
    VpnRouter EMPTY = new VpnRouter() {
        // EMPTY answers false for both forms, so callers see every bypass request as refused.
        @Override
        public boolean bypassSocket(int socket) {
            return false;
        }

        @Override
        public boolean bypassSocket(@NonNull ParcelFileDescriptor fileDescriptor) {
            return false;
        }
    };

    boolean bypassSocket(int socket);

    boolean bypassSocket(@NonNull ParcelFileDescriptor fileDescriptor);
}
