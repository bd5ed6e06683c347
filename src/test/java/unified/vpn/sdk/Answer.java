package unified.vpn.sdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The one answer of an SDK callback, and the waits of all tests: results and listener calls arrive
 * on the main looper (the SDK's callback executor), so every wait idles it.
 */
public class Answer<T> implements Callback<T>, CompletableCallback {
    /** The longest any wait may take, for slow CI machines. */
    public static final long TIMEOUT_MS = 60_000;

    /**
     * Volatile because callbacks write these on one thread while the test thread polls them.
     */
    public volatile boolean done;
    public volatile T value;
    public volatile VpnException error;
    /** The thread the answer came on. */
    public volatile Thread thread;

    @Override
    public void success(@NonNull T response) {
        // value or error is set before finish(), so a reader that sees done also sees the result.
        value = response;
        finish();
    }

    @Override
    public void failure(@NonNull VpnException e) {
        error = e;
        finish();
    }

    @Override
    public void complete() {
        finish();
    }

    @Override
    public void error(@NonNull VpnException e) {
        // Both callback kinds fill error, so failure() works for either.
        failure(e);
    }

    private void finish() {
        // thread is written before the volatile done, so it is visible once done is true.
        thread = Thread.currentThread();
        done = true;
    }

    /** Hands this answer to the call and waits for it. */
    @NonNull
    public Answer<T> run(@NonNull Consumer<Answer<T>> call) {
        // The call may answer at once; await() then returns without idling.
        call.accept(this);
        return await();
    }

    /** Waits until the answer, success or failure, has come. */
    @NonNull
    public Answer<T> await() {
        until("an answer", () -> done);
        return this;
    }

    /** The success value; a failure fails the test. */
    public T get() {
        await();
        if (error != null) {
            throw new AssertionError("Unexpected failure", error);
        }
        // A success with a null value returns null here.
        return value;
    }

    /** The failure; a success fails the test. */
    @NonNull
    public VpnException failure() {
        await();
        assertNotNull("Expected a failure, got " + value, error);
        return error;
    }

    public static void until(@NonNull BooleanSupplier condition) {
        until("a condition", condition);
    }

    /** Idles the main looper until the condition holds (at most {@link #TIMEOUT_MS}). */
    public static void until(@NonNull String what, @NonNull BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            // The deadline uses the wall clock, not the looper clock, which idleFor does not move.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            idleFor(10);
        }
    }

    /** Keeps the main looper running for a while (real time), so that anything that should not happen shows. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // do-while: idles at least once, even for 0 ms.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The real sleep gives background threads time to post their results to the
                // looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }
}
