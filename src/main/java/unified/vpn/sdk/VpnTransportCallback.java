package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * What a transport reports about its connection.
 */
public interface VpnTransportCallback {
    void onConnected();

    /**
     * By the time this is called, the transport has already added the exception to its error
     * collector.
     */
    void onDisconnected(@NonNull VpnException e);

    void onTrafficUpdate(long bytesTx, long bytesRx);
}
