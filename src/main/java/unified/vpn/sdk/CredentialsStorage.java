package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

/**
 * Keeps a carrier's last server credentials (and the request they answer) until their expiry
 * time, stored under the carrier's EXP_DATE key.
 */
public class CredentialsStorage implements CredentialsRepository {
    private static final Logger LOGGER = Logger.create("CredentialsStorage");
    private static final String KEY_PREFIX = "_com.anchorfree.hydrasdk.credentials.";

    @NonNull
    private final KeyValueStorage storage;
    @NonNull
    private final String expireKey;
    @NonNull
    private final String credentialsKey;
    @NonNull
    private final String requestKey;
    @NonNull
    private final Gson gson = new Gson();

    public CredentialsStorage(@NonNull KeyValueStorage storage, @NonNull String carrier) {
        this.storage = storage;
        this.expireKey = carrier + KEY_PREFIX + "EXP_DATE";
        this.credentialsKey = carrier + KEY_PREFIX + "CREDENTIALS";
        this.requestKey = carrier + KEY_PREFIX + "REQUEST";
    }

    @Nullable
    @Override
    public PartnerApiCredentials credentials() {
        if (storage.getLong(expireKey, 0L) <= System.currentTimeMillis()) {
            return null;
        }
        String json = storage.getString(credentialsKey, "");
        if (json.isEmpty()) {
            return null;
        }
        try {
            return gson.fromJson(json, PartnerApiCredentials.class);
        } catch (Exception e) {
            LOGGER.error(e);
            return null;
        }
    }

    @Nullable
    @Override
    public PartnerApiCredentials credentials(@NonNull CredentialsRequest request) {
        if (!gson.toJson(request).equals(storage.getString(requestKey, ""))) {
            return null;
        }
        return credentials();
    }

    @Override
    public void reset() {
        storage.edit().remove(expireKey).remove(credentialsKey).remove(requestKey).apply();
    }

    @Override
    public void store(@NonNull PartnerApiCredentials credentials) {
        storage.edit()
                .putString(credentialsKey, gson.toJson(credentials))
                .putLong(expireKey, credentials.getExpireTime())
                .remove(requestKey)
                .apply();
    }

    @Override
    public void store(@NonNull CredentialsRequest request, @NonNull PartnerApiCredentials credentials) {
        storage.edit()
                .putString(credentialsKey, gson.toJson(credentials))
                .putLong(expireKey, credentials.getExpireTime())
                .putString(requestKey, gson.toJson(request))
                .apply();
    }

    /** Drops stored credentials that answer a different request. */
    @Override
    public void willLoadFor(@NonNull CredentialsRequest request) {
        if (!gson.toJson(request).equals(storage.getString(requestKey, ""))) {
            reset();
        }
    }
}
