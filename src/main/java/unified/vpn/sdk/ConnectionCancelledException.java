package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * The connection was cancelled before it was established or stopped.
 */
public class ConnectionCancelledException extends VpnException {

    /**
     * The message is the class name, which is the form cancel_credentials uses to fail pending
     * loads.
     */
    public ConnectionCancelledException() {
        super("ConnectionCancelledException");
    }

    public ConnectionCancelledException(@NonNull String message) {
        super(message);
    }
}
