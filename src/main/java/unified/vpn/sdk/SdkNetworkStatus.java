package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * The network as the CNL rules see it: its kind, the Wi-Fi SSID and BSSID (empty when not on
 * Wi-Fi) and the Wi-Fi security.
 */
public class SdkNetworkStatus {

    public enum TYPE {
        NONE,
        WIFI,
        MOBILE,
        LAN
    }

    public enum SECURITY {
        OPEN,
        SECURE,
        UNKNOWN
    }

    @NonNull
    private final TYPE type;
    @NonNull
    private final String ssid;
    @NonNull
    private final String bssid;
    @NonNull
    private final SECURITY security;

    /**
     * Off Wi-Fi, ssid and bssid are empty strings, never null.
     */
    public SdkNetworkStatus(@NonNull TYPE type, @NonNull String ssid, @NonNull String bssid, @NonNull SECURITY security) {
        this.type = type;
        this.ssid = ssid;
        this.bssid = bssid;
        this.security = security;
    }

    @NonNull
    public TYPE getType() {
        return type;
    }

    @NonNull
    public String getSsid() {
        return ssid;
    }

    @NonNull
    public String getBssid() {
        return bssid;
    }

    @NonNull
    public SECURITY getSecurity() {
        return security;
    }

    @NonNull
    @Override
    public String toString() {
        // Includes the SSID and BSSID, so logging this logs which network the device is on.
        return "SdkNetworkStatus{type=" + type + ", ssid='" + ssid + "', bssid='" + bssid
                + "', security=" + security + '}';
    }
}
