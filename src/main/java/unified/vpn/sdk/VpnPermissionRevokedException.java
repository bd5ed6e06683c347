package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * The VPN permission was revoked (another VPN app took over).
 */
public class VpnPermissionRevokedException extends VpnException {

    public VpnPermissionRevokedException() {
        super("VpnPermissionRevokedException");
    }

    public VpnPermissionRevokedException(@NonNull String message) {
        super(message);
    }
}
