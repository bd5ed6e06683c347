package unified.vpn.sdk;

import androidx.annotation.NonNull;

import util.TaskObserver;

/**
 * Continuations that forward a task's outcome to a callback and then rethrow the failure so later
 * continuations also see it.
 */
class BoltsCallbacks {

    @NonNull
    public static <T> d.i callbackContinue(@NonNull Callback<T> callback) {
        return task -> {
            try{
                if (task.m()) {
                    throw task.i();
                }
                // Unchecked cast: a task result of another type fails here and is reported to
                // callback.failure.
                T result = (T) task.j();
                TaskObserver.observe(result, null);
                callback.success(result);
            } catch (Throwable e) {
                callback.failure(VpnException.cast(e));
                throw e;
            }
            return task.j();
        };
    }

    /**
     * Same as callbackContinue but without passing the result to TaskObserver.
     */
    @NonNull
    public static <T> d.i callbackContinueNull(@NonNull Callback<T> callback) {
        return task -> {
            try{
                if (task.m()) {
                    throw task.i();
                }
                T result = (T) task.j();
                callback.success(result);
            } catch (Throwable e) {
                callback.failure(VpnException.cast(e));
                throw e;
            }
            return task.j();
        };
    }

    @NonNull
    public static <T> d.i callbackContinue(@NonNull CompletableCallback callback) {
        return task -> {
            if (task.m()) {
                callback.error(VpnException.cast(task.i()));
                throw task.i();
            }
            callback.complete();
            return null;
        };
    }
}
