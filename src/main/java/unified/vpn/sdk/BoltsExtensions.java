package unified.vpn.sdk;

import androidx.annotation.NonNull;

import d.r_2;
import util.TaskObserver;

@SuppressWarnings("UnusedReturnValue")
interface BoltsExtensions {

    /**
     * On failure the task error is mapped with exceptionFromApi before reaching the callback, then
     * rethrown.
     */
    @NonNull
    static <T> d.i callbackContinue(@NonNull Callback<T> callback) {
        return task -> {
            if (task.m()) {
                callback.failure(ExceptionExtensions.exceptionFromApi(task.i()));
                throw task.i();
            }
            T result = (T) task.j();
            TaskObserver.observe(result, null);
            callback.success(result);
            return task.j();
        };
    }


    @NonNull
    static <T> d.i callbackContinue(@NonNull CompletableCallback callback) {
        // Unlike the Callback variant this swallows the failure: the continuation returns null, so
        // chained tasks see success.
        return task -> {
            if (task.m()) {
                callback.error(ExceptionExtensions.exceptionFromApi(task.i()));
            } else {
                callback.complete();
            }
            return null;
        };
    }


    /**
     * Bridges callback style back to a task: success or failure completes the task from getTask().
     */
    class CallbackTask<T> implements Callback<T> {
        @NonNull
        final r_2 taskCompletionSource = new r_2();

        @Override
        public void success(@NonNull T result) {
            taskCompletionSource.c(result);
        }

        @Override
        public void failure(@NonNull VpnException e) {
            taskCompletionSource.b(e);
        }

        @NonNull
        public d.q getTask() {
            return taskCompletionSource.a;
        }
    }

    class CompletableCallbackTask implements CompletableCallback {

        @NonNull
        final r_2 taskCompletionSource = new r_2();

        @Override
        public void complete() {
            // Completes with a null result; only the fact of completion matters.
            taskCompletionSource.c(null);
        }

        @Override
        public void error(@NonNull VpnException e) {
            taskCompletionSource.b(e);
        }

        @NonNull
        public d.q getTask() {
            return taskCompletionSource.a;
        }
    }
}
