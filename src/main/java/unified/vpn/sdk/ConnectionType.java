package unified.vpn.sdk;

/**
 * Transport that locations and server credentials are asked for.
 */
public enum ConnectionType {
    /**
     * The only value, so every request asks for this transport.
     */
    HYDRA_TCP
}
