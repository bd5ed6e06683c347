/*
 * Answers network status queries by reading the active network's transports and, for Wi-Fi only,
 * asking BaseNetworkStatusProvider whether the current connection is open. getNetworkStatus
 * settles the network kind first, then hands the WifiManager's connection info to getSecurity.
 * getSecurity maps that tri-state answer to a Security value. Both read their system services
 * through managerProvider from the parent class, and the status is built with empty SSID and
 * BSSID.
 */
package unified.vpn.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Source for Android Q and newer: the network kind comes from the active network's capabilities,
 * and the Wi-Fi security from the connection or the scan results, since the saved network list
 * is closed to apps from Q on. It asks the system on every call, so it keeps nothing on the
 * executor.
 */
@RequiresApi(api = Build.VERSION_CODES.Q)
@SuppressLint("MissingPermission")
class NetworkTypeSourceQ extends NetworkTypeSourceCompat {

    public NetworkTypeSourceQ(@NonNull Context context,
                              @NonNull ManagerProvider managerProvider,
                              @NonNull ScheduledExecutorService executor,
                              @NonNull ConnectionObserverFactory connectionObserverFactory) {
        super(context, managerProvider, connectionObserverFactory);
    }

    @Override
    @NonNull
    public synchronized NetworkStatus getNetworkStatus() {
        // Stays NONE when there is no ConnectivityManager, no active network or no capabilities.
        // It also stays NONE when the network has none of the three checked transports.
        NetworkStatus.GenericNetworkType type = NetworkStatus.GenericNetworkType.NONE;
        ConnectivityManager connectivityManager = managerProvider.getConnectivityManager();
        if (connectivityManager != null) {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null : connectivityManager.getNetworkCapabilities(network);
            if (capabilities != null) {
                // The order of the checks decides a network that reports several transports: Wi-Fi
                // wins over cellular, and cellular wins over Ethernet.
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    type = NetworkStatus.GenericNetworkType.WIFI;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    type = NetworkStatus.GenericNetworkType.MOBILE;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    type = NetworkStatus.GenericNetworkType.LAN;
                }
            }
        }
        NetworkStatus.Security security = NetworkStatus.Security.UNKNOWN;
        WifiManager wifiManager = managerProvider.getWifiManager();
        // Security is looked up only for Wi-Fi; mobile, LAN and NONE all report UNKNOWN.
        if (type == NetworkStatus.GenericNetworkType.WIFI && wifiManager != null) {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null) {
                security = getSecurity(connectionInfo);
            }
        }
        // Empty strings are passed for SSID and BSSID since NetworkStatus does not keep them.
        return new NetworkStatus(type, "", "", security);
    }

    @Override
    @NonNull
    public NetworkStatus.Security getSecurity(@NonNull WifiInfo connectionInfo) {
        // isOpenWifi gives a tri-state Boolean: null leads to UNKNOWN, true to OPEN and false to
        // SECURE.
        Boolean open = BaseNetworkStatusProvider.isOpenWifi(connectionInfo, managerProvider.getWifiManager());
        if (open == null) {
            return NetworkStatus.Security.UNKNOWN;
        }
        return open ? NetworkStatus.Security.OPEN : NetworkStatus.Security.SECURE;
    }
}
