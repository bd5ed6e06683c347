package unified.vpn.sdk;

import androidx.annotation.NonNull;

import bolts.Task;

/**
 * Repeats a task-returning call while it fails with an error the policy accepts.
 */
public class RetryService {

    public interface Attempt<T> {
        /** Starts attempt number {@code attempt}, counted from 0. */
        @NonNull
        Task<T> run(int attempt);
    }

    public interface Policy {
        boolean shouldRetry(@NonNull Exception error);
    }

    /** At most {@code attempts} runs; the task of the last run is the result. */
    @NonNull
    public <T> Task<T> retry(int attempts, @NonNull Policy policy, @NonNull Attempt<T> attempt) {
        return run(0, attempts, policy, attempt);
    }

    @NonNull
    private <T> Task<T> run(int number, int attempts, @NonNull Policy policy, @NonNull Attempt<T> attempt) {
        Task<T> task;
        try {
            task = attempt.run(number);
        } catch (Exception e) {
            // A synchronous throw counts as a failed attempt, so the policy judges it like any
            // other.
            task = Task.forError(e);
        }
        return task.continueWithTask(t -> {
            // attempts of 0 and 1 both run once. For example, attempts 3 runs numbers 0, 1 and 2
            // at most.
            if (t.isFaulted() && number + 1 < attempts && policy.shouldRetry(t.getError())) {
                return run(number + 1, attempts, policy, attempt);
            }
            return t;
        });
    }
}
