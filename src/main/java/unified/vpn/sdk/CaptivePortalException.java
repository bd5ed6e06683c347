package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * The network is behind a captive portal.
 */
public class CaptivePortalException extends VpnException {

    /**
     * CaptivePortalReconnectionHandler retries only on this exception type.
     */
    public CaptivePortalException(@NonNull String message) {
        super(message);
    }
}
