/*
 * Base for collectors that add values into a request Bundle from a Context. putIfMissing writes a
 * key only when it is absent, so a value already in the bundle is kept.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

public abstract class BaseInfoCollector {
    protected static final Logger LOGGER = Logger.create("InfoCollector");

    public abstract void collectInfo(@NonNull Context context, @NonNull Bundle bundle);

    public void putIfMissing(@NonNull Bundle bundle, @NonNull String name, @NonNull String value) {
        // containsKey is true even for a key mapped to null or to another type, and any such key
        // blocks the write.
        if (!bundle.containsKey(name)) {
            bundle.putString(name, value);
        }
    }

    public void putIfMissing(@NonNull Bundle bundle, @NonNull String name, @NonNull long value) {
        if (!bundle.containsKey(name)) {
            bundle.putLong(name, value);
        }
    }

}
