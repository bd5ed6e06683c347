/*
 * Converts between JSON text and objects of a given class. Both directions are declared as able to
 * return null, and deserialize may throw.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface JsonParser {

    @Nullable
    <T> T deserialize(@NonNull String json, @NonNull Class<T> cls) throws Exception;

    @Nullable
    <T> String serialize(@NonNull T obj);
}
