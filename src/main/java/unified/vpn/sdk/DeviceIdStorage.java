package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Keeps the device id once it is chosen.
 */
public class DeviceIdStorage {
    private static final String KEY_DEVICE_ID = "unified.vpn.sdk.DEVICE_ID";

    @NonNull
    private final KeyValueStorage storage;

    public DeviceIdStorage(@NonNull KeyValueStorage storage) {
        this.storage = storage;
    }

    /** The stored id; null when none is stored yet. */
    @Nullable
    public String load() {
        String id = storage.getString(KEY_DEVICE_ID, "");
        // The empty default stands for "none stored", so an empty stored value also reads as null.
        return id.isEmpty() ? null : id;
    }

    public void store(@NonNull String deviceId) {
        // Overwrites any id already stored under the same key.
        storage.edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }
}
