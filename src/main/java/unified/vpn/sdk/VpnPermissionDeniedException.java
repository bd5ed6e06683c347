package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * The user did not grant the VPN permission.
 */
public class VpnPermissionDeniedException extends VpnException {

    /**
     * With no message given, the class name is the message.
     */
    public VpnPermissionDeniedException() {
        super("VpnPermissionDeniedException");
    }

    public VpnPermissionDeniedException(@NonNull String message) {
        super(message);
    }
}
