/*
 * Builds Bolts continuations that pass a finished task's outcome to SDK callbacks, turning errors
 * into VpnException with VpnException.cast. After reporting an error, each continuation rethrows
 * it, so the task it returns is also faulted.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import bolts.Continuation;

import java.util.Objects;

class BoltsCallbacks {

    @NonNull
    public static <T> Continuation callbackContinue(@NonNull Callback<T> callback) {
        return task -> {
            try{
                if (task.isFaulted()) {
                    throw task.getError();
                }
                T result = (T) task.getResult();
                // Inside the try, a null result raises NullPointerException, which is reported
                // through failure() and then rethrown.
                Objects.requireNonNull(result);
                callback.success(result);
            } catch (Throwable e) {
                callback.failure(VpnException.cast(e));
                // Rethrowing keeps the chained task faulted after the callback has been told.
                throw e;
            }
            return task.getResult();
        };
    }

    /**
     * Same as callbackContinue but without the not-null check on the result.
     */
    @NonNull
    public static <T> Continuation callbackContinueNull(@NonNull Callback<T> callback) {
        return task -> {
            try{
                if (task.isFaulted()) {
                    throw task.getError();
                }
                T result = (T) task.getResult();
                // A null result is passed to success() as is.
                callback.success(result);
            } catch (Throwable e) {
                callback.failure(VpnException.cast(e));
                throw e;
            }
            return task.getResult();
        };
    }

    @NonNull
    public static <T> Continuation callbackContinue(@NonNull CompletableCallback callback) {
        return task -> {
            if (task.isFaulted()) {
                callback.error(VpnException.cast(task.getError()));
                // The error is reported first and then rethrown, so the returned task faults too.
                throw task.getError();
            }
            callback.complete();
            return null;
        };
    }
}
