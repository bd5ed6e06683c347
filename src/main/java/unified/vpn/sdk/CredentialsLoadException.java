package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * Loading credentials failed with an error that is not a VpnException.
 */
public class CredentialsLoadException extends VpnException {

    /**
     * The message includes the cause's toString, and the cause is kept for its stack trace.
     */
    public CredentialsLoadException(@NonNull Throwable cause) {
        super("Credentials load failed: " + cause, cause);
    }
}
