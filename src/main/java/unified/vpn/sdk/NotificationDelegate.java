package unified.vpn.sdk;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Builds the VPN notification for a state, traffic (bytes) and speeds (bytes per second); null
 * means no notification.
 */
public interface NotificationDelegate {
    /**
     * config may be null, and an implementation can hand the call on to fallback.
     */
    @Nullable
    Notification create(@NonNull Context context,
                        @Nullable SdkNotificationConfig config,
                        @NonNull VpnState state,
                        long rx,
                        long tx,
                        long rxSpeed,
                        long txSpeed,
                        @NonNull NotificationDelegate fallback);
}
