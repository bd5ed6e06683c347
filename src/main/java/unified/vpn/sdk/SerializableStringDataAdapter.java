/*
 * Gson deserializer that keeps a JSON value as its serialized text instead of mapping it to
 * fields, so any JSON shape can be carried as one string.
 */
package unified.vpn.sdk;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;

import androidx.annotation.NonNull;

import java.lang.reflect.Type;

class SerializableStringDataAdapter implements JsonDeserializer<SerializableStringData> {
    @NonNull
    public static final Logger LOGGER = Logger.create("SerializableStringDataTAF");

    @Override
    public SerializableStringData deserialize(@NonNull JsonElement jsonElement, @NonNull Type type, @NonNull JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        try {
            // A JSON null yields a null result, not a wrapper holding null.
            if (jsonElement == JsonNull.INSTANCE) {
                return null;
            }
            // toString gives the element's JSON form, so a string value abc is kept as "abc" with
            // its quotes, and an object keeps its braces.
            return new SerializableStringData(jsonElement.toString());
        } catch (Exception e) {
            LOGGER.error(e);
            return null;
        }
    }

    public SerializableStringDataAdapter() {
    }
}
