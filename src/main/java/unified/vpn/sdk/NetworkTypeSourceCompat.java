/*
 * Answers network questions for the SDK from ConnectivityManager, WifiManager and
 * NetworkInterface, working out each answer on demand with no cached state. getNetworkStatus is
 * the hub: it joins Wi-Fi details (SSID, BSSID, security) with the active connection's generic
 * type, and getGenericNetworkType and getNetworkSecurity each read one part of a freshly built
 * status. getDetailedNetworkType and getNetworkTypeRaw query ConnectivityManager on their own, and
 * isVpn looks at the intent first. observe hands out a NetworkTypeObserver that reads this
 * source's generic type on each connection change.
 */
package unified.vpn.sdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

class NetworkTypeSourceCompat implements NetworkTypeSource {

    @NonNull
    protected final Context context;

    /**
     * Either manager it supplies may be null, and each method here that uses them falls back to a
     * default result in that case.
     */
    @NonNull
    protected final ManagerProvider managerProvider;

    @NonNull
    private final ConnectionObserverFactory connectionObserverFactory;

    public NetworkTypeSourceCompat(
            @NonNull Context context,
            @NonNull ManagerProvider managerProvider,
            @NonNull ConnectionObserverFactory connectionObserverFactory
    ) {
        this.managerProvider = managerProvider;
        this.context = context;
        this.connectionObserverFactory = connectionObserverFactory;
    }

    /**
     * Any subtype code not listed, including NETWORK_TYPE_UNKNOWN, becomes UNKNOWN.
     */
    @NonNull
    private NetworkStatus.NetworkType getCellularType(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return NetworkStatus.NetworkType.xRTT;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return NetworkStatus.NetworkType.CDMA;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return NetworkStatus.NetworkType.EDGE;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return NetworkStatus.NetworkType.EHRPD;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return NetworkStatus.NetworkType.EVDO_0;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return NetworkStatus.NetworkType.EVDO_A;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return NetworkStatus.NetworkType.EVDO_B;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return NetworkStatus.NetworkType.GPRS;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return NetworkStatus.NetworkType.HSDPA;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return NetworkStatus.NetworkType.HSPA;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NetworkStatus.NetworkType.HSPAP;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return NetworkStatus.NetworkType.HSUPA;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetworkStatus.NetworkType.IDEN;
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NetworkStatus.NetworkType.IWLAN;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetworkStatus.NetworkType.LTE;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return NetworkStatus.NetworkType.UMTS;
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NetworkStatus.NetworkType.GSM;
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NetworkStatus.NetworkType.TD_SCDMA;
            default:
                return NetworkStatus.NetworkType.UNKNOWN;
        }
    }

    /**
     * Used only by isVpn. The live active network info wins, and the intent's EXTRA_NETWORK_INFO
     * parcel is read only when the manager is missing or reports no active network.
     */
    @Nullable
    private NetworkInfo getNetworkInfo(@Nullable Intent intent) {
        ConnectivityManager connectivityManager = managerProvider.getConnectivityManager();
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo;
            }
        }
        if (intent != null) {
            return intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        }
        return null;
    }

    /**
     * Returns null instead of a verdict when fine location permission is missing, the saved list
     * is null, or no saved network has the connected network id, so getSecurity falls back to
     * UNKNOWN.
     */
    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.M)
    private NetworkStatus.Security getSecurityForM(@NonNull WifiInfo connectionInfo, @NonNull WifiManager wifiManager) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks == null) {
            return null;
        }
        for (WifiConfiguration network : configuredNetworks) {
            if (connectionInfo.getNetworkId() == network.networkId) {
                // The first saved network with a matching id decides: KeyMgmt.NONE allowed means
                // OPEN, any other key management means SECURE.
                if (network.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
                    return NetworkStatus.Security.OPEN;
                } else {
                    return NetworkStatus.Security.SECURE;
                }
            }
        }

        return null;
    }

    /**
     * Strips every double quote, so an SSID reported as "Cafe" with its quotes becomes Cafe; null
     * becomes the empty string, so NetworkStatus gets no null SSID or BSSID from getNetworkStatus.
     */
    @NonNull
    public String clearValue(@Nullable String value) {
        if (value != null) {
            return value.replace("\"", "");
        } else {
            return "";
        }
    }

    @Override
    @NonNull
    public NetworkStatus.NetworkType getDetailedNetworkType() {
        ConnectivityManager connectivityManager = managerProvider.getConnectivityManager();
        if (connectivityManager == null) {
            return NetworkStatus.NetworkType.UNKNOWN;
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Only CONNECTED counts here, so a network still connecting reports NO_CONNECTION, while
        // getNetworkStatus also accepts connecting networks.
        if (networkInfo == null || networkInfo.getState() != NetworkInfo.State.CONNECTED) {
            return NetworkStatus.NetworkType.NO_CONNECTION;
        }

        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkStatus.NetworkType.WiFi;

            // Every mobile variant is refined by subtype, e.g. TYPE_MOBILE with subtype
            // NETWORK_TYPE_LTE yields LTE; Ethernet and other types give UNKNOWN.
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return getCellularType(networkInfo.getSubtype());

            default:
                return NetworkStatus.NetworkType.UNKNOWN;
        }
    }

    @Override
    @NonNull
    public NetworkStatus.GenericNetworkType getGenericNetworkType(@Nullable Intent intent) {
        // The intent is ignored, and a whole status, Wi-Fi queries included, is built to read one
        // field.
        return getNetworkStatus().getGenericNetworkType();
    }

    @Override
    @NonNull
    public NetworkStatus.Security getNetworkSecurity() {
        return getNetworkStatus().getSecurity();
    }

    @Override
    @NonNull
    public synchronized NetworkStatus getNetworkStatus() {
        NetworkStatus.GenericNetworkType type = NetworkStatus.GenericNetworkType.NONE;
        String ssid = "";
        String bssid = "";
        NetworkStatus.Security security = NetworkStatus.Security.UNKNOWN;

        WifiManager wifiManager = managerProvider.getWifiManager();
        ConnectivityManager connectivityManager = managerProvider.getConnectivityManager();

        if (wifiManager != null) {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null) {
                NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(connectionInfo.getSupplicantState());
                // This Wi-Fi check runs apart from the active-network check below, so a status can
                // carry an SSID while its type is MOBILE.
                if (detailedState == NetworkInfo.DetailedState.CONNECTED
                        || detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    ssid = clearValue(connectionInfo.getSSID());
                    bssid = clearValue(connectionInfo.getBSSID());
                    security = getSecurity(connectionInfo);
                }
            }
        }
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Types other than Wi-Fi, the mobile family and Ethernet, such as Bluetooth, leave the
            // type at NONE.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        type = NetworkStatus.GenericNetworkType.WIFI;
                        break;

                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                    case ConnectivityManager.TYPE_MOBILE_SUPL:
                        type = NetworkStatus.GenericNetworkType.MOBILE;
                        break;

                    case ConnectivityManager.TYPE_ETHERNET:
                        type = NetworkStatus.GenericNetworkType.LAN;
                        break;

                    default:
                        break;
                }
            }
        }
        return new NetworkStatus(type, ssid, bssid, security);
    }

    @Override
    public int getNetworkTypeRaw(@Nullable Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return NetworkStatus.GenericNetworkType.NONE.code();
        }

        // getActiveNetwork is API 23; before it the network whose info matches the active one is
        // taken.
        Network network = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            network = manager.getActiveNetwork();
        } else {
            NetworkInfo active = manager.getActiveNetworkInfo();
            // Every network whose info type equals the active info's type matches and the last one
            // in getAllNetworks wins; with no active info nothing matches.
            for (Network candidate : manager.getAllNetworks()) {
                NetworkInfo info = manager.getNetworkInfo(candidate);
                if (active != null && info != null && info.getType() == active.getType()) {
                    network = candidate;
                }
            }
        }
        if (network == null) {
            return NetworkStatus.GenericNetworkType.NONE.code();
        }

        NetworkCapabilities networkCapabilities = manager.getNetworkCapabilities(network);
        if (networkCapabilities == null) {
            return -1;
        }
        int[] transports = {
                NetworkCapabilities.TRANSPORT_WIFI,
                NetworkCapabilities.TRANSPORT_CELLULAR,
                NetworkCapabilities.TRANSPORT_ETHERNET,
                NetworkCapabilities.TRANSPORT_BLUETOOTH,
                NetworkCapabilities.TRANSPORT_VPN
        };
        // Transports are tested in array order, so a network with both Wi-Fi and VPN transports
        // returns TRANSPORT_WIFI.
        for (int transport : transports) {
            if (networkCapabilities.hasTransport(transport)) {
                return transport;
            }
        }
        return NetworkStatus.GenericNetworkType.NONE.code();
    }

    @NonNull
    public NetworkStatus.Security getSecurity(@NonNull WifiInfo connectionInfo) {
        WifiManager wifiManager = managerProvider.getWifiManager();
        if (wifiManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkStatus.Security security = getSecurityForM(connectionInfo, wifiManager);
            if (security != null) {
                return security;
            }
        }
        return NetworkStatus.Security.UNKNOWN;
    }

    @Override
    public int getWifiSignalLevel() {
        // Types other than WiFi and a missing Wi-Fi manager return 0, the same value as the
        // weakest level.
        NetworkStatus.NetworkType type = getDetailedNetworkType();
        if (type == NetworkStatus.NetworkType.WiFi) {
            WifiManager wifiManager = managerProvider.getWifiManager();
            if (wifiManager == null) {
                return 0;
            }
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Five levels map the RSSI into 0 to 4.
            return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
        }
        return 0;
    }

    @Override
    public boolean isNetworkIpV6Only() {
        boolean hasIpV4 = false;
        boolean hasIpV6 = false;
        // A failure midway keeps the flags found so far, and one before any address is seen gives
        // false.
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (inetAddress.isLoopbackAddress() || inetAddress.isLinkLocalAddress()) {
                        continue;
                    }
                    if (!hasIpV4 && inetAddress instanceof Inet4Address) {
                        hasIpV4 = true;
                    } else if (!hasIpV6 && inetAddress instanceof Inet6Address) {
                        hasIpV6 = true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        return hasIpV6 && !hasIpV4;
    }

    @Override
    public boolean isVpn(@Nullable Intent intent) {
        Bundle extras = null;
        if (intent != null) {
            extras = intent.getExtras();
        }
        if (extras != null) {
            return extras.getInt(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_MOBILE) == ConnectivityManager.TYPE_VPN;
        }

        NetworkInfo networkInfo = getNetworkInfo(intent);
        if (networkInfo != null) {
            return networkInfo.getTypeName().equalsIgnoreCase("VPN");
        }
        return false;
    }

    @NonNull
    @Override
    public NetworkTypeObserver observe() {
        // Each call creates a new observer over this source; none is cached, so the caller owns
        // its start and stop.
        return new NetworkTypeObserver(context, this, connectionObserverFactory);
    }
}
