package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * An error the VPN transport reports, with its numeric code.
 */
public class VpnTransportException extends VpnException {

    private final int code;

    public VpnTransportException(int code, @NonNull String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * True for codes the transport itself reports; 0 and below are not transport errors.
     */
    public static boolean isTransportError(int code) {
        return code > 0;
    }

    @NonNull
    @Override
    public String toTrackerName() {
        // Keeps the code in the name. For example, code 5 gives "VpnTransportException:5", and a
        // subclass shows its own simple name.
        return getClass().getSimpleName() + ":" + code;
    }
}
