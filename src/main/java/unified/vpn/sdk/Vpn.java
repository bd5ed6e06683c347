package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * VPN service of an SDK instance.
 */
public interface Vpn {

    /**
     * Starts the VPN for the session; the callback completes once it is connected.
     */
    void start(@NonNull SessionConfig sessionConfig, @NonNull CompletableCallback callback);

    /**
     * Stops the VPN, giving the reason ({@link TrackingConstants.GprReasons}).
     */
    void stop(@NonNull @TrackingConstants.GprReason String reason, @NonNull CompletableCallback callback);
}
