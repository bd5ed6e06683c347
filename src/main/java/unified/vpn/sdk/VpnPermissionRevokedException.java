package unified.vpn.sdk;

/**
 * The VPN permission was revoked (another VPN app took over).
 */
public class VpnPermissionRevokedException extends VpnException {

    /**
     * The message is always the class name.
     */
    public VpnPermissionRevokedException() {
        super("VpnPermissionRevokedException");
    }
}
