/*
 * Factory that builds a NetworkFullProbe from a context, a VpnRouter and a NetworkTypeSource.
 */
package unified.vpn.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

public interface NetworkProbeFactory {

    NetworkFullProbe createNetworkFullProbe(@NonNull Context context,
                                       @NonNull VpnRouter router,
                                       @NonNull NetworkTypeSource networkTypeSource);
}
