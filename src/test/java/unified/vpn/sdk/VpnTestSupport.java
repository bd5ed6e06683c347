package unified.vpn.sdk;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Waits and recorders shared by the VPN tests: results and listener calls arrive on the main looper
 * (the SDK's callback executor), so every wait idles it.
 */
final class VpnTestSupport {
    private static final long TIMEOUT_MS = 30_000;

    private VpnTestSupport() {
    }

    static void waitUntil(@NonNull String what, @NonNull BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            idleFor(10);
        }
    }

    /** Keeps the main looper running for a while, so that anything that should not happen shows. */
    static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs a blocking call off the main thread while the main looper keeps running. */
    static <T> T offMain(@NonNull Callable<T> call) throws Exception {
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        Thread thread = new Thread(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                error[0] = e;
            }
        });
        thread.start();
        waitUntil("a blocking call", () -> !thread.isAlive());
        if (error[0] != null) {
            throw error[0];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    /**
     * Adds the listener and waits until it has been told the current state, which a new listener
     * gets right away but through two hops of the main looper, so it could come after later ones.
     */
    static void listen(@NonNull States states) {
        UnifiedSdk.addVpnStateListener(states);
        waitUntil("the current state", () -> !states.states.isEmpty());
        idleFor(200);
        states.clear();
    }

    static void login() {
        Result<User> login = new Result<>();
        UnifiedSdk.getInstance().getBackend().login(AuthMethod.anonymous(), login);
        assertNull(login.await().error);
    }

    static void logout() {
        UnifiedSdk.getInstance().getBackend().logout(new Result<Void>());
    }

    @NonNull
    static Result<Void> start(@NonNull SessionConfig config) {
        Result<Void> result = new Result<>();
        UnifiedSdk.getInstance().getVpn().start(config, result);
        return result;
    }

    @NonNull
    static Result<Void> start(@NonNull String location) {
        return start(new SessionConfig.Builder().withVirtualLocation(location).build());
    }

    @NonNull
    static Result<Void> stop() {
        Result<Void> result = new Result<>();
        UnifiedSdk.getInstance().getVpn().stop(TrackingConstants.GprReasons.M_UI, result);
        return result.await();
    }

    static VpnState vpnState() {
        Result<VpnState> state = new Result<>();
        UnifiedSdk.getVpnState(state);
        return state.await().value;
    }

    static SessionInfo status() {
        Result<SessionInfo> status = new Result<>();
        UnifiedSdk.getStatus(status);
        return status.await().value;
    }

    /** The answer of a Callback or CompletableCallback. */
    static final class Result<T> implements Callback<T>, CompletableCallback {
        volatile boolean done;
        volatile T value;
        volatile VpnException error;

        @Override
        public void success(@NonNull T value) {
            this.value = value;
            done = true;
        }

        @Override
        public void failure(@NonNull VpnException e) {
            error = e;
            done = true;
        }

        @Override
        public void complete() {
            done = true;
        }

        @Override
        public void error(@NonNull VpnException e) {
            error = e;
            done = true;
        }

        @NonNull
        Result<T> await() {
            waitUntil("an answer", () -> done);
            return this;
        }
    }

    /** A state listener that records what it is told. */
    static final class States implements VpnStateListener {
        final List<VpnState> states = new CopyOnWriteArrayList<>();
        final List<VpnException> errors = new CopyOnWriteArrayList<>();

        @Override
        public void vpnStateChanged(@NonNull VpnState vpnState) {
            states.add(vpnState);
        }

        @Override
        public void vpnError(@NonNull VpnException e) {
            errors.add(e);
        }

        void clear() {
            states.clear();
            errors.clear();
        }

        void waitFor(@NonNull VpnState state) {
            waitUntil(state.name(), () -> states.contains(state));
        }

        /** The first error told, once one is (errors are told after the IDLE they end in). */
        @NonNull
        VpnException error() {
            waitUntil("an error", () -> !errors.isEmpty());
            return errors.get(0);
        }
    }
}
