package unified.vpn.sdk;

import tasks.AsyncTaskRunner;

/**
 * Exposes connection info and status as async tasks; the result types are fixed by
 * AsyncTaskRunner, not by this interface.
 */
public interface ConnectionStatusProvider {

    AsyncTaskRunner getConnectionInfo();

    AsyncTaskRunner getConnectionStatus();
}
