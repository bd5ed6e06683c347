package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Base of the SDK's errors, as callbacks and listeners receive them.
 */
public class VpnException extends Exception {

    public VpnException(@NonNull String message) {
        super(message);
    }

    public VpnException(@NonNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }

    public VpnException(@NonNull Throwable cause) {
        // A cause without a message gives its class name, so the message is never null; for
        // example, new NullPointerException() gives "java.lang.NullPointerException".
        super(cause.getMessage() == null ? cause.getClass().getName() : cause.getMessage(), cause);
    }

    /**
     * The throwable itself when it is a VpnException, otherwise a VpnException wrapping it.
     */
    @NonNull
    public static VpnException cast(@NonNull Throwable throwable) {
        if (throwable instanceof VpnException) {
            // Returned as is, so the subclass and any code are kept.
            return (VpnException) throwable;
        }
        return new VpnException(throwable);
    }

    /**
     * Same as {@link #cast(Throwable)}.
     */
    @NonNull
    public static VpnException castVpnException(@NonNull Throwable throwable) {
        return cast(throwable);
    }

    /**
     * The error that a stop with this reason ends the connection with.
     */
    @NonNull
    public static VpnException fromReason(@NonNull String reason) {
        // For example, reason "x" gives "Connection stopped with reason x".
        return new ConnectionCancelledException("Connection stopped with reason " + reason);
    }

    /**
     * Wraps e (which may be null) with the tracking params; undone by
     * {@link #handleTrackingException(Exception, Bundle)}.
     */
    @NonNull
    public static Exception addTrackingParamsToException(@Nullable Exception e, @Nullable Bundle params) {
        // Null params become an empty bundle, so handleTrackingException always has data to copy.
        return new TrackableException(params == null ? new Bundle() : params, e);
    }

    /**
     * Copies the tracking params of a {@link TrackableException} into bundle and returns the
     * exception it wraps; any other exception is returned as it is.
     */
    @Nullable
    public static Exception handleTrackingException(@Nullable Exception e, @NonNull Bundle bundle) {
        if (e instanceof TrackableException) {
            TrackableException trackable = (TrackableException) e;
            bundle.putAll(trackable.getTrackingData());
            Throwable cause = trackable.getCause();
            // A null cause gives null; a cause that isn't an Exception, such as an Error, is
            // wrapped in a VpnException.
            return cause == null ? null : cause instanceof Exception ? (Exception) cause : new VpnException(cause);
        }
        return e;
    }

    /**
     * The transport's code for a {@link VpnTransportException}, 1 for any other error.
     */
    public static int trackerErrorCode(@NonNull Throwable throwable) {
        if (throwable instanceof VpnTransportException) {
            return ((VpnTransportException) throwable).getCode();
        }
        return 1;
    }

    /**
     * The error's name as trackers report it.
     */
    @NonNull
    public static String formatTrackerName(@NonNull Throwable throwable) {
        if (throwable instanceof VpnException) {
            return ((VpnException) throwable).toTrackerName();
        }
        return throwable.getClass().getSimpleName();
    }

    @NonNull
    public String toTrackerName() {
        // Subclasses may override this; the default is the simple class name, for example
        // "ConnectionCancelledException".
        return getClass().getSimpleName();
    }
}
