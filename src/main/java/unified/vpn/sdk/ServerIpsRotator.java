/*
 * Turns partner API credentials into a list of credential servers; each implementation decides the
 * list it returns.
 */
package unified.vpn.sdk;

import java.util.List;

public interface ServerIpsRotator {
    List<CredentialsServer> rotate(PartnerApiCredentials partnerApiCredentials);
}
