package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * Receives the objects the VPN service hands to its clients through onVpnCall.
 */
public interface VpnCallback<T> {

    /**
     * Called with each object of type T that the service hands over.
     */
    void onVpnCall(@NonNull T parcelable);
}
