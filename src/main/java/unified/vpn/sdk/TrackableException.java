package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Carries the tracking params that go with an error (the cause, which may be null).
 */
public class TrackableException extends VpnException {

    /**
     * Not serialized: a Bundle is not Serializable.
     */
    @Nullable
    private final transient Bundle trackingData;

    public TrackableException(@NonNull Bundle trackingData, @Nullable Throwable cause) {
        // The message is the cause's toString, or the class name when there is no cause.
        super(cause == null ? "TrackableException" : cause.toString(), cause);
        this.trackingData = trackingData;
    }

    @NonNull
    public Bundle getTrackingData() {
        // The transient field is null after deserialization, so an empty Bundle is returned then.
        return trackingData == null ? new Bundle() : trackingData;
    }
}
