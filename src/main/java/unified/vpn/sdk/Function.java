/*
 * A one-argument function whose apply may throw any exception.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

public interface Function<T, R> {
    R apply(@NonNull T value) throws Exception;
}
