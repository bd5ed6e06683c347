/*
 * Tracks a usable network by registering a callback with ConnectivityManager for cellular, Wi-Fi
 * or Ethernet networks that have internet capability. The callback records the last network
 * reported available and clears it when that same network is lost. getNetwork reads that field, so
 * it returns null until start has registered the callback and the system has reported a network.
 * release unregisters the same callback.
 */
package unified.vpn.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

@SuppressLint("MissingPermission")
class NetworkSourceApi21 implements NetworkSource {
    @NonNull
    private final Context context;
    /**
     * One callback instance serves both registration and unregistration, and it is also the holder
     * read by getNetwork.
     */
    private final NetworkCallback networkCallback = new NetworkCallback();

    public NetworkSourceApi21(@NonNull Context context) {
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    @Override
    @Nullable
    public Network getNetwork() {
        return networkCallback.getNetwork();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void release() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // If the connectivity service is unavailable, nothing is unregistered, which matches start
        // having registered nothing in that case.
        if (cm != null) {
            cm.unregisterNetworkCallback(networkCallback);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void start() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            // Listing several transport types lets a network with any one of them match. The
            // internet capability is required in every case.
            NetworkRequest request = builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            cm.registerNetworkCallback(request, networkCallback);
        }
    }

    public static class NetworkCallback extends ConnectivityManager.NetworkCallback {
        @Nullable
        private Network network;

        @Nullable
        public Network getNetwork() {
            return network;
        }

        @Override
        public void onAvailable(@Nullable Network network) {
            // Each newly available matching network replaces the previous one, so the most
            // recently reported network is kept.
            this.network = network;
        }

        @Override
        public void onLost(@Nullable Network network) {
            // Clears only when the held network is the one lost.
            if (Objects.equals(network, this.network)) {
                this.network = null;
            }
        }
    }
}
