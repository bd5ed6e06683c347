package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads one carrier's stored remote config: its values (falling back to defaults) and its files.
 */
class RemoteConfigRepository {
    @NonNull
    private static final Logger LOGGER = Logger.create("RemoteConfigRepository");
    @NonNull
    private static final String KEY_FILES = "files";

    @NonNull
    private final Gson gson;
    @NonNull
    private final RemoteConfigAccess remoteConfigAccess;
    @NonNull
    private final String carrierId;
    /**
     * setDefaults copies the caller's map and replaces this one whole, so later changes to the
     * caller's map have no effect.
     */
    @NonNull
    private volatile Map<String, Object> defaults = Collections.emptyMap();

    public RemoteConfigRepository(@NonNull Gson gson, @NonNull RemoteConfigAccess remoteConfigAccess, @NonNull String carrierId) {
        this.gson = gson;
        this.remoteConfigAccess = remoteConfigAccess;
        this.carrierId = carrierId;
    }

    /**
     * The fetched value of the key, else its default from setDefaults, else defaultValue.
     * Numbers come as Double, objects as Map and arrays as List, as Gson reads them.
     */
    @Nullable
    public Object get(@NonNull String name, @Nullable Object defaultValue) {
        // Each call reads and parses the stored JSON again; nothing is cached.
        JsonObject config = readConfig();
        // A key stored with JSON null still counts as fetched, so null is returned rather than the
        // default.
        if (config.has(name)) {
            return gson.fromJson(config.get(name), Object.class);
        }
        // Read once into a local so a concurrent setDefaults cannot swap the map between
        // containsKey and get.
        Map<String, Object> defaults = this.defaults;
        // A default set to null is returned as null, not replaced by defaultValue.
        if (defaults.containsKey(name)) {
            return defaults.get(name);
        }
        return defaultValue;
    }

    public long lastUpdate() {
        return remoteConfigAccess.getLastUpdate(carrierId);
    }

    public void setDefaults(@NonNull Map<String, Object> defaults) {
        this.defaults = new HashMap<>(defaults);
    }

    @NonNull
    public RemoteConfigLoader.FilesObject getFiles() {
        JsonElement files = readConfig().get(KEY_FILES);
        // A missing, non-object or unreadable files entry gives an empty FilesObject, whose values
        // all read as "".
        if (files != null && files.isJsonObject()) {
            try {
                RemoteConfigLoader.FilesObject filesObject = gson.fromJson(files, RemoteConfigLoader.FilesObject.class);
                if (filesObject != null) {
                    return filesObject;
                }
            } catch (Throwable e) {
                LOGGER.warning(e);
            }
        }
        return new RemoteConfigLoader.FilesObject();
    }

    void store(@NonNull String config) {
        remoteConfigAccess.storeConfig(carrierId, config);
    }

    /**
     * The stored config as a JSON object; empty when nothing is stored or it does not parse.
     */
    @NonNull
    JsonObject readConfig() {
        String json = remoteConfigAccess.getConfig(carrierId);
        try {
            JsonElement element = JsonParser.parseString(json);
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (Throwable e) {
            LOGGER.warning(e);
        }
        // JSON that is not an object, an array for example, also gives an empty object.
        return new JsonObject();
    }
}
