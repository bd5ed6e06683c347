package unified.vpn.sdk;

import I0.q;
import I0.r_2;
import I0.s_2;
import I0.u_2;

import A1.A_2;

import androidx.annotation.NonNull;

import java.lang.reflect.Type;

/**
 * Turns any JSON element into its serialized text, keeping nested objects as an unparsed string.
 */
class SerializableStringDataAdapter implements r_2 {
    @NonNull
    public static final Logger LOGGER = Logger.create("SerializableStringDataTAF");

    @Override
    public SerializableStringData deserialize(@NonNull s_2 jsonElement, @NonNull Type type, @NonNull q jsonDeserializationContext) throws A_2 {
        try {
            // The JSON null singleton maps to a null result, not to a wrapper holding null.
            if (jsonElement == u_2.g) {
                return null;
            }
            return new SerializableStringData(jsonElement.toString());
        } catch (Exception e) {
            LOGGER.error(e);
            return null;
        }
    }

    public SerializableStringDataAdapter() {
    }
}
