/*
 * Binds to the VPN control service and runs code against it only while a connection is held, with
 * configurable callbacks for connect and disconnect.
 */
package unified.vpn.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

import bolts.Task;

interface RemoteService {
    @NonNull
    Task<IVpnControlService> bind(@NonNull Context context,
                         @NonNull android.os.Bundle options);

    void configure(@NonNull Consumer<IVpnControlService> onConnect,
                   @NonNull Consumer<IVpnControlService> onDisconnect);

    void doIfServiceAvailable(@NonNull Consumer<IVpnControlService> action);

    <K> K getIfServiceAvailable(@NonNull K defaultValue,
                                @NonNull Function<IVpnControlService, K> mapper);
}
