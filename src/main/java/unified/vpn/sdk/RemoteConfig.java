/*
 * Declares the remote configuration contract: defaults, an update that takes a minimum fetch
 * interval in seconds and a completion callback, key lookup with a fallback value, the last fetch
 * time, and listening through a subscription.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public interface RemoteConfig {
    void setDefaults(@NonNull Map<String, Object> defaults);

    void update(long minimumFetchIntervalInSeconds, @NonNull CompletableCallback callback);

    @Nullable
    Object get(@NonNull String key, @Nullable Object defaultValue);

    long lastFetchTime();

    @NonNull
    ObservableSubscription listen(@NonNull ObservableListener listener);
}
