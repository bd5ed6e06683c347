package unified.vpn.sdk;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * The carrier's own CNL list: network configs that switch the VPN on or off.
 */
public interface Cnl {
    /**
     * Completion or error is reported on the callback, not by return.
     */
    void clear(@NonNull CompletableCallback callback);

    void loadList(@NonNull Callback<List<CnlConfig>> callback);

    void updateList(@NonNull List<CnlConfig> list, @NonNull CompletableCallback callback);
}
