/*
 * Callback that takes one non-null value and may throw any exception.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

public interface Consumer<T> {
    void accept(@NonNull T value) throws Exception;
}
