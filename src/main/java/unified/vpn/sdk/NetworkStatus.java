package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * Snapshot of the device's current network: its generic kind and the Wi-Fi security.
 */
public class NetworkStatus {

    /**
     * Kind of the current network. Codes match the NetworkCapabilities transports; NONE uses -2,
     * so it differs from the -1 that getNetworkTypeRaw reports for unreadable capabilities.
     */
    public enum GenericNetworkType {
        /**
         * Code 2 is skipped because it is the Bluetooth transport, which has no kind here.
         */
        NONE(-2),
        MOBILE(0),
        WIFI(1),
        LAN(3);

        private final int code;

        GenericNetworkType(int code) {
            this.code = code;
        }

        /**
         * The transport number, not the ordinal: NONE comes first but is -2.
         */
        public int code() {
            return code;
        }
    }

    /**
     * Detailed type: Wi-Fi, a cellular technology, no connection or unknown.
     */
    public enum NetworkType {
        NO_CONNECTION,
        UNKNOWN,
        WiFi,
        xRTT,
        CDMA,
        EDGE,
        EHRPD,
        EVDO_0,
        EVDO_A,
        EVDO_B,
        GPRS,
        GSM,
        HSDPA,
        HSPA,
        HSPAP,
        HSUPA,
        IDEN,
        IWLAN,
        LTE,
        TD_SCDMA,
        UMTS
    }

    /**
     * NetworkTypeSourceQ reports UNKNOWN for every network that is not Wi-Fi and whenever openness
     * can't be told.
     */
    public enum Security {
        OPEN,
        SECURE,
        UNKNOWN
    }

    @NonNull
    private final GenericNetworkType genericNetworkType;
    @NonNull
    private final Security security;

    /**
     * The SSID and BSSID NetworkTypeSourceCompat reads are not kept: nothing asks for them.
     */
    public NetworkStatus(@NonNull GenericNetworkType genericNetworkType,
                         @NonNull String ssid,
                         @NonNull String bssid,
                         @NonNull Security security) {
        this.genericNetworkType = genericNetworkType;
        this.security = security;
    }

    @NonNull
    public GenericNetworkType getGenericNetworkType() {
        return genericNetworkType;
    }

    @NonNull
    public Security getSecurity() {
        return security;
    }
}
