/*
 * Bridges Bolts tasks and SDK callbacks in both directions. The static continuations deliver a
 * finished task's outcome to a callback, mapping errors with ExceptionExtensions.exceptionFromApi.
 * The nested classes do the reverse: they are callbacks backed by a TaskCompletionSource, so
 * callback-based calls can be chained or awaited as Tasks.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import java.util.Objects;

@SuppressWarnings("UnusedReturnValue")
interface BoltsExtensions {

    @NonNull
    static <T> Continuation callbackContinue(@NonNull Callback<T> callback) {
        return task -> {
            if (task.isFaulted()) {
                callback.failure(ExceptionExtensions.exceptionFromApi(task.getError()));
                // Rethrowing after failure() keeps the continuation's task faulted for anything
                // chained after it.
                throw task.getError();
            }
            T result = (T) task.getResult();
            Objects.requireNonNull(result);
            callback.success(result);
            return task.getResult();
        };
    }


    @NonNull
    static <T> Continuation callbackContinue(@NonNull CompletableCallback callback) {
        return task -> {
            if (task.isFaulted()) {
                callback.error(ExceptionExtensions.exceptionFromApi(task.getError()));
            } else {
                callback.complete();
            }
            // Unlike the Callback variant, the error is not rethrown, so the returned task
            // completes normally with null whether or not the source failed.
            return null;
        };
    }


    /**
     * Pass an instance as the callback and chain on getTask(). Bolts' setResult and setError throw
     * IllegalStateException once the task is complete, so only the first report is accepted.
     */
    class CallbackTask<T> implements Callback<T> {
        @NonNull
        final TaskCompletionSource<T> taskCompletionSource = new TaskCompletionSource<>();

        @Override
        public void success(@NonNull T result) {
            taskCompletionSource.setResult(result);
        }

        @Override
        public void failure(@NonNull VpnException e) {
            taskCompletionSource.setError(e);
        }

        @NonNull
        public Task<T> getTask() {
            return taskCompletionSource.getTask();
        }
    }

    class CompletableCallbackTask implements CompletableCallback {

        @NonNull
        final TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();

        @Override
        public void complete() {
            // A Void task has no value, so completion is signalled with null.
            taskCompletionSource.setResult(null);
        }

        @Override
        public void error(@NonNull VpnException e) {
            taskCompletionSource.setError(e);
        }

        @NonNull
        public Task<Void> getTask() {
            return taskCompletionSource.getTask();
        }
    }
}
