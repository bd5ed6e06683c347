package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

/**
 * A backend request that got no answer: the server could not be reached or the call failed here.
 */
public class PartnerRequestException extends VpnException {

    public PartnerRequestException(@NonNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }

    /** The transport failed: a {@link NetworkRelatedException}. */
    @NonNull
    public static PartnerRequestException fromTransport(@NonNull IOException e) {
        // The return type shows NetworkRelatedException is a PartnerRequestException, so callers
        // catching the latter also get transport failures.
        return new NetworkRelatedException(e);
    }

    @NonNull
    public static PartnerRequestException unexpected(@NonNull Throwable e) {
        // The message embeds the cause's toString, class name included.
        return new PartnerRequestException("Request failed: " + e, e);
    }
}
