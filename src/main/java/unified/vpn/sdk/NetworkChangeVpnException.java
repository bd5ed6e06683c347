package unified.vpn.sdk;

/**
 * The network changed while connecting or connected.
 */
public class NetworkChangeVpnException extends VpnException {

    /**
     * The message is the class name, and there is no cause.
     */
    public NetworkChangeVpnException() {
        super("NetworkChangeVpnException");
    }
}
