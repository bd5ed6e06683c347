/*
 * Implements RemoteConfig by sending value reads, defaults and the last fetch time to the
 * repository, while listening and refreshing go through the loader.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

class CarrierRemoteConfig implements RemoteConfig {

    @NonNull
    private final RemoteConfigRepository remoteConfigRepository;
    private RemoteConfigLoader loader;

    public CarrierRemoteConfig(@NonNull RemoteConfigRepository remoteConfigRepository, @NonNull RemoteConfigLoader loader) {
        this.remoteConfigRepository = remoteConfigRepository;
        this.loader = loader;
    }

    @Nullable
    @Override
    public Object get(@NonNull String name, @Nullable Object defaultValue) {
        return remoteConfigRepository.get(name, defaultValue);
    }

    @Override
    public long lastFetchTime() {
        return remoteConfigRepository.lastUpdate();
    }

    @NonNull
    @Override
    public ObservableSubscription listen(@NonNull ObservableListener listener) {
        return loader.addListener(listener);
    }

    @Override
    public void setDefaults(@NonNull Map<String, Object> defaults) {
        remoteConfigRepository.setDefaults(defaults);
    }

    @Override
    public void update(long cacheTtlSeconds, @NonNull CompletableCallback callback) {
        // The callback receives the loader task's result or failure; with no executor given, it
        // runs on the thread that completes the load.
        loader.loadConfig(cacheTtlSeconds)
                .continueWith(BoltsExtensions.callbackContinue(callback));
    }
}
