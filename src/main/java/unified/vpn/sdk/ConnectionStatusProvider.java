package unified.vpn.sdk;

import bolts.Task;

/**
 * Exposes connection info and status as async tasks; the connection info may resolve to null.
 */
public interface ConnectionStatusProvider {

    Task<SdkConnectionInfo> getConnectionInfo();

    Task<ConnectionStatus> getConnectionStatus();
}
