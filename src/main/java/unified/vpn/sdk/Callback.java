package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * Result of an asynchronous SDK call: exactly one of the two methods is called.
 */
public interface Callback<T> {
    void success(@NonNull T response);

    /**
     * Called instead of success when the call ends with an error.
     */
    void failure(@NonNull VpnException e);
}
