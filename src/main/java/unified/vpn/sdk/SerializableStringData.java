/*
 * Wraps one string that may be null, fixed at construction; the adapter in this package fills it
 * with raw JSON text.
 */
package unified.vpn.sdk;

import androidx.annotation.Nullable;

public class SerializableStringData {
    @Nullable
    private final String data;

    public SerializableStringData(@Nullable String data) {
        this.data = data;
    }

    @Nullable
    public String getData() {
        return this.data;
    }
}
