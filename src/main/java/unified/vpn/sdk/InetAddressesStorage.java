/*
 * Persists a list of InetAddress values as one Gson JSON string under a single key in a
 * KeyValueStorage. save overwrites the whole list, reset deletes the key, and get parses the
 * stored JSON and falls back to an empty list.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class InetAddressesStorage {

    @NonNull
    private static final String KEY_STORAGE_INET_ADDRESSES = "storage:inet:addresses";

    @NonNull
    private final KeyValueStorage keyValueStorage;

    @NonNull
    private final Gson gson;

    @NonNull
    private final Type inetAddressesType = new TypeToken<List<InetAddress>>(){}.getType();

    public InetAddressesStorage(@NonNull KeyValueStorage keyValueStorage) {
        this.keyValueStorage = keyValueStorage;
        this.gson = new Gson();
    }

    @NonNull
    public List<InetAddress> get() {
        // When nothing is stored, the default "" is parsed. Gson returns null for an empty string,
        // so the code below turns that into an empty list.
        String jsonData = keyValueStorage.getString(KEY_STORAGE_INET_ADDRESSES, "");
        final List<InetAddress> inetAddresses = gson.fromJson(jsonData, inetAddressesType);

        if (inetAddresses != null) {
            return inetAddresses;
        }
        return new ArrayList<>();
    }

    public void reset() {
        keyValueStorage.edit().remove(KEY_STORAGE_INET_ADDRESSES).apply();
    }

    public void save(List<InetAddress> inetAddresses) {
        keyValueStorage.edit().putString(KEY_STORAGE_INET_ADDRESSES, gson.toJson(inetAddresses)).apply();
    }
}
