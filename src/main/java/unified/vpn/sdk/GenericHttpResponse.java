package unified.vpn.sdk;

/**
 * An HTTP response reduced to what is needed to judge it.
 */
public interface GenericHttpResponse {
    /**
     * The HTTP status code, for example 404.
     */
    int getHttpCode();
}
