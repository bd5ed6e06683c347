package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * The credentials source gave no answer (null) or an answer with neither credentials nor error.
 */
public class NoCredsSourceException extends VpnException {

    /**
     * Private, so instances come only from the two factories, each with its fixed message.
     */
    private NoCredsSourceException(@NonNull String message) {
        super(message);
    }

    @NonNull
    public static NoCredsSourceException returnNull() {
        return new NoCredsSourceException("Credentials source returned null");
    }

    @NonNull
    public static NoCredsSourceException returnEmpty() {
        return new NoCredsSourceException("Credentials source returned neither credentials nor error");
    }
}
