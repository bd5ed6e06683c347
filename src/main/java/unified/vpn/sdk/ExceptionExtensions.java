package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * Helpers that map failures to VpnException.
 */
public final class ExceptionExtensions {

    private ExceptionExtensions() {
    }

    /**
     * The VpnException for an error of an API task: the error itself, the VpnException it wraps,
     * or a VpnException wrapping it.
     */
    @NonNull
    public static VpnException exceptionFromApi(@NonNull Throwable error) {
        // Unwraps only one level, and only when the outer error is not itself a VpnException.
        if (!(error instanceof VpnException) && error.getCause() instanceof VpnException) {
            return (VpnException) error.getCause();
        }
        return VpnException.cast(error);
    }
}
