package unified.vpn.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.function.BooleanSupplier;

/** The one answer of an SDK callback; waiting idles the main looper, where UI callbacks run. */
class Answer<T> implements Callback<T>, CompletableCallback {
    volatile boolean done;
    volatile T value;
    volatile VpnException error;
    volatile Thread thread;

    @Override
    public void success(@NonNull T response) {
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
        failure(e);
    }

    private void finish() {
        thread = Thread.currentThread();
        done = true;
    }

    /** The success value; a failure fails the test. */
    T get() {
        until(() -> done);
        if (error != null) {
            throw new AssertionError("Unexpected failure", error);
        }
        return value;
    }

    /** The failure; a success fails the test. */
    VpnException failure() {
        until(() -> done);
        assertNotNull("Expected a failure, got " + value, error);
        return error;
    }

    /** Idles the main looper until the condition holds (at most 20 s). */
    static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
