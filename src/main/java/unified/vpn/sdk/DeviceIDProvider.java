package unified.vpn.sdk;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.UUID;

/**
 * The device's id: Android's ANDROID_ID, or a random one where there is none; stored once chosen.
 */
public class DeviceIDProvider {
    @NonNull
    private final Context context;
    @NonNull
    private final DeviceIdStorage storage;

    public DeviceIDProvider(@NonNull Context context, @NonNull DeviceIdStorage storage) {
        this.context = context;
        this.storage = storage;
    }

    /**
     * Synchronized so two first callers cannot each choose and store a different id; once stored,
     * the stored id always wins over ANDROID_ID.
     */
    @NonNull
    public synchronized String getDeviceId() {
        String id = storage.load();
        if (id != null) {
            return id;
        }
        id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            // Used when ANDROID_ID is null or empty. The 36-character UUID minus its four dashes
            // leaves 32 hex characters.
            id = UUID.randomUUID().toString().replace("-", "");
        }
        storage.store(id);
        return id;
    }
}
