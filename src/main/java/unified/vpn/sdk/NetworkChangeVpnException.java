package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * The network changed while connecting or connected.
 */
public class NetworkChangeVpnException extends VpnException {

    public NetworkChangeVpnException() {
        super("NetworkChangeVpnException");
    }

    public NetworkChangeVpnException(@NonNull String message) {
        super(message);
    }
}
