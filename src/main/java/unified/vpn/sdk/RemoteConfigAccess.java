package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * Stores the raw remote config JSON of each carrier and the time it was fetched.
 */
class RemoteConfigAccess {
    @NonNull
    private static final String KEY_CONFIG = "pref:remote:config:";
    /**
     * Keys end with the carrier id, e.g. pref:remote:config:update:abc for carrier abc.
     */
    @NonNull
    private static final String KEY_UPDATE = "pref:remote:config:update:";

    @NonNull
    private final KeyValueStorage keyValueStorage;

    public RemoteConfigAccess(@NonNull KeyValueStorage keyValueStorage) {
        this.keyValueStorage = keyValueStorage;
    }

    /**
     * The stored config JSON, or "" when none was fetched yet.
     */
    @NonNull
    public String getConfig(@NonNull String carrierId) {
        return keyValueStorage.getString(KEY_CONFIG + carrierId, "");
    }

    /**
     * Time of the last stored config in milliseconds, 0 when none.
     */
    public long getLastUpdate(@NonNull String carrierId) {
        return keyValueStorage.getLong(KEY_UPDATE + carrierId, 0);
    }

    public void storeConfig(@NonNull String carrierId, @NonNull String config) {
        // Config and time are written in one edit and committed together, so the time matches the
        // stored config.
        keyValueStorage.edit()
                .putString(KEY_CONFIG + carrierId, config)
                .putLong(KEY_UPDATE + carrierId, System.currentTimeMillis())
                .commit();
    }
}
