/*
 * loadConfig checks the stored update time against the TTL and asks the source whether it can
 * load. It then loads with the given auth data and stores the body through the repository. It
 * compares the old and new JSON to tell each listener which keys changed, and finally posts
 * ConfigUpdatedEvent. The repository's readConfig, called before and after store, gives the two
 * sides of that comparison.
 */
package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import bolts.Task;

/**
 * Fetches one carrier's remote config from its source, stores it, keeps it for the asked TTL and
 * tells the listeners which keys a new config changed.
 */
class RemoteConfigLoader {
    @NonNull
    private static final Logger LOGGER = Logger.create("RemoteConfigLoader");

    @NonNull
    private final RemoteConfigSource source;
    @NonNull
    private final String carrierId;
    @NonNull
    private final RemoteConfigRepository repository;
    @NonNull
    private final EventBus eventBus;
    /**
     * Copy-on-write, so listeners can be added or removed from another thread, or during a
     * notification, without disturbing the loop that calls them.
     */
    @NonNull
    private final List<ObservableListener> listeners = new CopyOnWriteArrayList<>();

    public RemoteConfigLoader(@NonNull KeyValueStorage keyValueStorage,
                              @NonNull RemoteConfigSource source,
                              @NonNull String carrierId,
                              @NonNull RemoteConfigRepository repository,
                              @NonNull EventBus eventBus) {
        this.source = source;
        this.carrierId = carrierId;
        this.repository = repository;
        this.eventBus = eventBus;
    }

    @NonNull
    public Task<Void> loadConfig(long ttlSeconds) {
        return loadConfig(ttlSeconds, null);
    }

    /**
     * Loads unless the stored config is younger than ttlSeconds; fails when there is no access
     * token. Listeners are told each key whose value changed.
     */
    @NonNull
    public Task<Void> loadConfig(long ttlSeconds, @Nullable Bundle authData) {
        long lastUpdate = repository.lastUpdate();
        long age = System.currentTimeMillis() - lastUpdate;
        // The config is kept only when one was stored (lastUpdate above 0) and its age lies
        // between 0 and the TTL. For example, ttlSeconds 3600 with a store made 600000 ms ago
        // keeps it, while a stored time in the future makes age negative and forces a load.
        if (lastUpdate > 0 && age >= 0 && age < TimeUnit.SECONDS.toMillis(ttlSeconds)) {
            LOGGER.debug("Remote config of %s is %d ms old, kept", carrierId, age);
            return Task.forResult(null);
        }
        Bundle data = authData == null ? new Bundle() : authData;
        Task<?> canLoad = source.canLoad();
        return canLoad.onSuccessTask(task -> {
            // Any result other than TRUE, whether false or null, faults the task, so the onSuccess
            // step below is skipped and nothing is stored.
            if (!Boolean.TRUE.equals(task.getResult())) {
                throw new IllegalStateException("No access token to load remote config of " + carrierId);
            }
            Task<?> load = source.load(data);
            return load.<Object>cast();
        }).onSuccess(task -> {
            // The old config must be read before store overwrites it, so that it can be compared
            // with the new one.
            JsonObject oldConfig = repository.readConfig();
            repository.store(((CallbackData) task.getResult()).getBody());
            JsonObject newConfig = repository.readConfig();
            LOGGER.debug("Remote config of %s updated", carrierId);
            // Taking the union of both key sets means added and removed keys are reported too: old
            // {a:1,b:2} and new {a:1,c:3} report b and c.
            Set<String> keys = new HashSet<>(oldConfig.keySet());
            keys.addAll(newConfig.keySet());
            for (String key : keys) {
                if (!Objects.equals(oldConfig.get(key), newConfig.get(key))) {
                    for (ObservableListener listener : listeners) {
                        listener.onChange(key);
                    }
                }
            }
            // Posted after every successful load, even when no key changed.
            eventBus.post(new ConfigUpdatedEvent());
            return null;
        });
    }

    @NonNull
    public ObservableSubscription addListener(@NonNull ObservableListener listener) {
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }

    /**
     * The "files" object of the remote config: the URL of each remote file by its key.
     */
    static class FilesObject {
        @SerializedName(RemoteFileListener.FILE_KEY_CNL)
        @Nullable
        String cnl;

        @SerializedName(RemoteFileListener.FILE_KEY_BPL)
        @Nullable
        String bpl;

        /**
         * The value for the key, "" when absent.
         */
        @NonNull
        public String getValueForKey(@NonNull String key) {
            String value = null;
            if (RemoteFileListener.FILE_KEY_CNL.equals(key)) {
                value = cnl;
            } else if (RemoteFileListener.FILE_KEY_BPL.equals(key)) {
                value = bpl;
            }
            return value == null ? "" : value;
        }
    }
}
