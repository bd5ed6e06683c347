/*
 * Turns the current network into an SdkNetworkStatus holding its type, SSID, BSSID and Wi-Fi
 * security, for the CNL rules. create picks the provider subclass by Android version and logs the
 * status on each change the observer reports. getNetworkStatus looks past an active VPN through
 * underlyingCapabilities, classifies the transport, and fills the Wi-Fi fields only for Wi-Fi.
 * Security comes from isOpenWifi, which returns null when it cannot tell.
 */
package unified.vpn.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Reads the current network for the CNL rules. While a VPN is the active network, the network
 * under it is read instead.
 */
@SuppressLint("MissingPermission")
public class BaseNetworkStatusProvider {

    @NonNull
    private static final Logger LOGGER = Logger.create("NetworkStatusProvider");

    /**
     * Either manager may be null; each method then falls back to NONE, empty strings or UNKNOWN.
     */
    @Nullable
    protected final WifiManager wifiManager;
    @Nullable
    protected final ConnectivityManager connectivityManager;

    public BaseNetworkStatusProvider(@Nullable WifiManager wifiManager, @Nullable ConnectivityManager connectivityManager) {
        this.wifiManager = wifiManager;
        this.connectivityManager = connectivityManager;
    }

    /**
     * Below Android Q the Wi-Fi security comes from the saved networks (CompatNetworkStatusProvider);
     * from Q on that list is closed to apps and the base lookup is used. Each change the observer
     * reports is logged with the new status.
     */
    @NonNull
    public static BaseNetworkStatusProvider create(@NonNull Context context,
                                                   @NonNull EventBus eventBus,
                                                   @NonNull ConnectionObserver connectionObserver) {
        // Read from the application context because a WifiManager taken from a short-lived context
        // can hold on to it on older Android versions.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        BaseNetworkStatusProvider provider = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                ? new CompatNetworkStatusProvider(wifiManager, connectivityManager)
                : new BaseNetworkStatusProvider(wifiManager, connectivityManager);
        // The observer callback only logs the fresh status; callers still query getNetworkStatus
        // themselves.
        connectionObserver.start("NetworkStatusProvider",
                info -> LOGGER.debug("Network status: %s", provider.getNetworkStatus()));
        return provider;
    }

    @NonNull
    public SdkNetworkStatus getNetworkStatus() {
        // Transports are checked in order Wi-Fi, cellular, ethernet, so a network with several
        // takes the first match; any other transport stays NONE.
        SdkNetworkStatus.TYPE type = SdkNetworkStatus.TYPE.NONE;
        NetworkCapabilities capabilities = underlyingCapabilities();
        if (capabilities != null) {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                type = SdkNetworkStatus.TYPE.WIFI;
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                type = SdkNetworkStatus.TYPE.MOBILE;
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                type = SdkNetworkStatus.TYPE.LAN;
            }
        }
        // Non-Wi-Fi networks, or Wi-Fi without readable info, keep empty SSID and BSSID and
        // UNKNOWN security.
        String ssid = "";
        String bssid = "";
        SdkNetworkStatus.SECURITY security = SdkNetworkStatus.SECURITY.UNKNOWN;
        if (type == SdkNetworkStatus.TYPE.WIFI && wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                ssid = clearSsid(wifiInfo.getSSID());
                bssid = wifiInfo.getBSSID() == null ? "" : wifiInfo.getBSSID();
                security = getSecurity(wifiInfo);
            }
        }
        return new SdkNetworkStatus(type, ssid, bssid, security);
    }

    @NonNull
    public SdkNetworkStatus.SECURITY getSecurity(@NonNull WifiInfo wifiInfo) {
        // Three outcomes: null becomes UNKNOWN, true becomes OPEN, false becomes SECURE.
        Boolean open = isOpenWifi(wifiInfo, wifiManager);
        if (open == null) {
            return SdkNetworkStatus.SECURITY.UNKNOWN;
        }
        return open ? SdkNetworkStatus.SECURITY.OPEN : SdkNetworkStatus.SECURITY.SECURE;
    }

    /**
     * Whether the Wi-Fi network is open, from Android Q on: Android S and newer tell the security
     * type of the connection; before S the scan result with the same BSSID tells it. Null when
     * neither is known.
     */
    @Nullable
    static Boolean isOpenWifi(@NonNull WifiInfo wifiInfo, @Nullable WifiManager wifiManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int securityType = wifiInfo.getCurrentSecurityType();
            // An unknown type gives null instead of guessing open or secure.
            if (securityType == WifiInfo.SECURITY_TYPE_UNKNOWN) {
                return null;
            }
            return securityType == WifiInfo.SECURITY_TYPE_OPEN;
        }
        String bssid = wifiInfo.getBSSID();
        if (wifiManager == null || bssid == null) {
            return null;
        }
        // Stale or empty scan results find no matching BSSID and end in null.
        for (ScanResult scanResult : wifiManager.getScanResults()) {
            if (bssid.equalsIgnoreCase(scanResult.BSSID)) {
                String capabilities = scanResult.capabilities == null ? "" : scanResult.capabilities;
                // Example: "[WPA2-PSK-CCMP][ESS]" contains PSK and counts as secure, while "[ESS]"
                // alone counts as open.
                return !(capabilities.contains("WEP") || capabilities.contains("PSK")
                        || capabilities.contains("EAP") || capabilities.contains("SAE")
                        || capabilities.contains("OWE"));
            }
        }
        return null;
    }

    /**
     * The SSID without its quotes; empty when the system hides it.
     */
    @NonNull
    private static String clearSsid(@Nullable String ssid) {
        // Android reports UNKNOWN_SSID when the app may not see the SSID, and that becomes "".
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        // For example "\"Home\"" becomes Home.
        return ssid.replace("\"", "");
    }

    @Nullable
    private NetworkCapabilities underlyingCapabilities() {
        ConnectivityManager cm = connectivityManager;
        if (cm == null) {
            return null;
        }
        Network active = cm.getActiveNetwork();
        NetworkCapabilities capabilities = active == null ? null : cm.getNetworkCapabilities(active);
        // A non-VPN active network, or none at all, is returned as it is.
        if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return capabilities;
        }
        // Under a VPN the first non-VPN network with internet capability stands for the real
        // connection; list order decides between several.
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities candidate = cm.getNetworkCapabilities(network);
            if (candidate != null
                    && !candidate.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    && candidate.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return candidate;
            }
        }
        // Only VPN networks, or none with internet, leave the type as NONE.
        return null;
    }
}
