package unified.vpn.sdk;

/**
 * bindService to an SDK service was refused.
 */
public class ServiceBindFailedException extends VpnException {

    /**
     * Fixed message with no cause attached.
     */
    public ServiceBindFailedException() {
        super("Service bind failed");
    }
}
