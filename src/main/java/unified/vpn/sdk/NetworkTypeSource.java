package unified.vpn.sdk;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Contract for merging different information about network connectivity to one source.
 */
public interface NetworkTypeSource {

    /**
     * Each call returns a new observer; callers own it and must stop it themselves.
     */
    @NonNull
    NetworkTypeObserver observe();

    /**
     * Get network state.
     *
     * @return type of network.
     */
    @NonNull
    NetworkStatus.NetworkType getDetailedNetworkType();

    /**
     * Get type of network, which user connected at current moment.
     *
     * @param intent network info event intent
     * @return type of network.
     */
    @NonNull
    NetworkStatus.GenericNetworkType getGenericNetworkType(@Nullable Intent intent);

    /**
     * Check if current network is VPN.
     *
     * @param intent network info event intent
     * @return true, if current network is VPN, false otherwise.
     */
    boolean isVpn(@Nullable Intent intent);

    /**
     * Get raw network type.
     *
     * @param intent network info event intent
     * @return raw network type.
     */
    int getNetworkTypeRaw(@Nullable Intent intent);

    /**
     * Get network security flags.
     *
     * @return network current security flags.
     */
    @NonNull
    NetworkStatus.Security getNetworkSecurity();

    /**
     * Check if current network has IPv6 only.
     *
     * @return true, if network has IPv6 address only, false otherwise.
     */
    boolean isNetworkIpV6Only();


    /**
     * Returns current network status.
     *
     * @return current network status.
     */
    @NonNull
    NetworkStatus getNetworkStatus();

    /**
     * Returns a level of signal strength in a Wi-Fi connection.
     *
     * @return signal strength level
     */
    int getWifiSignalLevel();

}
