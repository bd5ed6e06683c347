package unified.vpn.sdk;

import androidx.annotation.Nullable;

/**
 * Told the key whose value changed (null when unknown).
 */
public interface ObservableListener {
    void onChange(@Nullable String key);
}
