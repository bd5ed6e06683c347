package unified.vpn.sdk;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * The backend could not be reached over the network.
 */
public class NetworkRelatedException extends PartnerRequestException {

    /**
     * The message embeds the cause's toString, that is its class name and text.
     */
    public NetworkRelatedException(@NonNull IOException cause) {
        super("Network failure: " + cause, cause);
    }
}
