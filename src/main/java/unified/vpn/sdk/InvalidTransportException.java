package unified.vpn.sdk;

/**
 * No transport could be created for the requested transport config.
 */
public class InvalidTransportException extends VpnException {

    /**
     * Fixed message; the exception carries no detail of the config tried.
     */
    public InvalidTransportException() {
        super("Invalid transport");
    }
}
