/*
 * Reports the system's active default network, queried from ConnectivityManager on every call.
 * Because nothing is registered, start and release have no work to do. getActiveNetwork first
 * appears at API level 23, hence the target annotation.
 */
package unified.vpn.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@TargetApi(23)
class NetworkSourceApi23 implements NetworkSource {

    @NonNull
    private final ConnectivityManager connectivityManager;

    public NetworkSourceApi23(@NonNull Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    @SuppressWarnings("squid:S2221")
    @Nullable
    public Network getNetwork() {
        // The result reflects the default network at the moment of the call and can be null when
        // none is active.
        return connectivityManager.getActiveNetwork();
    }

    @Override
    public void start() {

    }

    @Override
    public void release() {

    }
}
