/*
 * Classifies the security of the current Wi-Fi connection by finding the saved network
 * configuration whose id matches the connection and checking its allowed key management.
 */
package unified.vpn.sdk;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

class CompatNetworkStatusProvider extends BaseNetworkStatusProvider {

    public CompatNetworkStatusProvider(@Nullable WifiManager wifiManager, @Nullable ConnectivityManager connectivityManager) {
        super(wifiManager, connectivityManager);
    }

    @Override
    @SuppressLint("MissingPermission")
    @NonNull
    public SdkNetworkStatus.SECURITY getSecurity(@NonNull WifiInfo wifiInfo) {
        // The result is UNKNOWN when the WifiManager is absent, when the configured network list
        // is null, or when no saved entry shares the connection's network id.
        WifiManager wifiManager = this.wifiManager;
        if (wifiManager != null) {
            List<WifiConfiguration> wifiList = wifiManager.getConfiguredNetworks();
            if (wifiList != null) {
                for (WifiConfiguration config : wifiList) {
                    if (wifiInfo.getNetworkId() == config.networkId) {
                        // KeyMgmt.NONE means an open network
                        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
                            return SdkNetworkStatus.SECURITY.OPEN;
                        } else {
                            // Any match without the NONE bit counts as secure; for example, a
                            // config whose key management holds only WPA_PSK returns SECURE.
                            return SdkNetworkStatus.SECURITY.SECURE;
                        }
                    }
                }
            }
        }
        return SdkNetworkStatus.SECURITY.UNKNOWN;
    }
}
