package inflate;

import androidx.annotation.NonNull;

/**
 * Thrown when a {@link DelegateConfig} cannot be turned into an instance.
 */
public class InflateException extends RuntimeException {

    /**
     * Unchecked, so callers of Inflator.inflate need not declare or catch it.
     */
    public InflateException(@NonNull String message) {
        super(message);
    }

    public InflateException(@NonNull String message, @NonNull Throwable cause) {
        super(message, cause);
    }
}
