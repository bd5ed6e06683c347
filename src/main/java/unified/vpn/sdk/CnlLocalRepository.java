/*
 * Keeps one list of CnlConfig per carrier as a single JSON string in key-value storage, under the
 * fixed prefix followed directly by the carrier id. store serializes the whole list with Gson and
 * overwrites the entry, load parses it back, and clear removes it.
 */
package unified.vpn.sdk;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

class CnlLocalRepository implements CnlRepository {
    @NonNull
    static final String KEY_LOCAL_CNL_CONFIG = "data:cnl:config:local";

    @NonNull
    private final Gson gson;
    @NonNull
    private final KeyValueStorage keyValueStorage;

    public CnlLocalRepository(@NonNull Gson gson, @NonNull KeyValueStorage keyValueStorage) {
        super();
        this.gson = gson;
        this.keyValueStorage = keyValueStorage;
    }

    @Override
    public void clear(@NonNull String carrierId) {
        keyValueStorage.edit()
                .remove(KEY_LOCAL_CNL_CONFIG + carrierId)
                .apply();
    }

    @Override
    @NonNull
    public List<CnlConfig> load(@NonNull String carrierId) {
        // A missing entry yields the empty default, which Gson parses to null; the check below
        // turns that into a new empty list so callers never get null.
        String cfg = keyValueStorage.getString(KEY_LOCAL_CNL_CONFIG + carrierId, "");
        List<CnlConfig> configs = gson.fromJson(cfg, new TypeToken<List<CnlConfig>>() {

        }.getType());
        if (configs == null) {
            return new ArrayList<>();
        }
        return configs;
    }

    @Override
    public void store(@NonNull String carrierId, @NonNull List<CnlConfig> configs) {
        String json = gson.toJson(configs);
        keyValueStorage.edit()
                .putString(KEY_LOCAL_CNL_CONFIG + carrierId, json)
                .apply();
    }
}
