/*
 * Parses and writes JSON through one Gson instance that has an adapter for SerializableStringData.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The JsonParser over Gson; SerializableStringData fields keep their raw JSON.
 */
public class GsonParser implements JsonParser {
    /**
     * Built once per parser; the adapter handles the SerializableStringData type wherever Gson
     * meets it.
     */
    @NonNull
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(SerializableStringData.class, new SerializableStringDataAdapter())
            .create();

    @Nullable
    @Override
    public <T> T deserialize(@NonNull String json, @NonNull Class<T> cls) throws Exception {
        return gson.fromJson(json, cls);
    }

    @Nullable
    @Override
    public <T> String serialize(@NonNull T obj) {
        return gson.toJson(obj);
    }
}
