/*
 * Dispatches each Parcelable that the VPN service sends to a fixed list of callbacks, off the
 * caller's thread.
 */
package unified.vpn.sdk;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Hands each object the VPN service sends to every VPN-call listener on the executor; a
 * TypedVpnCallback only gets objects of its type.
 */
class CompositeVpnCallListener implements VpnCallback<Parcelable> {

    @NonNull
    private final List<VpnCallback> vpnCallbacks;
    @NonNull
    private final Logger logger;
    @NonNull
    private final Executor executor;

    CompositeVpnCallListener(@NonNull List<VpnCallback> vpnCallbacks, @NonNull Logger logger, @NonNull Executor executor) {
        this.vpnCallbacks = vpnCallbacks;
        this.logger = logger;
        this.executor = executor;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onVpnCall(@NonNull Parcelable parcelable) {
        executor.execute(() -> {
            for (VpnCallback callback : vpnCallbacks) {
                // A TypedVpnCallback is skipped when the object is not an instance of its
                // getType() class; plain VpnCallbacks get every object, which is why the raw call
                // below is unchecked.
                if (callback instanceof TypedVpnCallback
                        && !((TypedVpnCallback<?>) callback).getType().isInstance(parcelable)) {
                    continue;
                }
                try {
                    callback.onVpnCall(parcelable);
                } catch (Throwable e) {
                    logger.error(e);
                }
            }
        });
    }
}
