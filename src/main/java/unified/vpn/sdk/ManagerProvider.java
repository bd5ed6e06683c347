/*
 * Lazily fetches and caches the connectivity, telephony and Wi-Fi system services for one Context.
 * Each getter is synchronized on the provider, so concurrent first calls look up the service only
 * once. A null lookup is not remembered, so the next call tries again.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ManagerProvider {
    @NonNull
    private final Context context;

    @Nullable
    private TelephonyManager telephonyManager;

    @Nullable
    private ConnectivityManager connectivityManager;

    @Nullable
    private WifiManager wifiManager;

    public ManagerProvider(@NonNull Context context) {
        this.context = context;
    }

    @Nullable
    public synchronized ConnectivityManager getConnectivityManager() {
        if (connectivityManager == null) {
            // The connectivity service is fetched from the given context, while the other two use
            // the application context.
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    @Nullable

    @SuppressWarnings("squid:S2696")
    public synchronized TelephonyManager getTelephonyManager() {
        if (telephonyManager == null) {
            // Using the application context ties the cached manager to the application rather than
            // to a possibly shorter-lived component passed in.
            telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager;
    }

    @Nullable
    public synchronized WifiManager getWifiManager() {
        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        return wifiManager;
    }
}
