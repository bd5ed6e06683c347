package unified.vpn.sdk;

import static unified.vpn.sdk.Answer.idleFor;
import static unified.vpn.sdk.Answer.until;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The SDK calls the tests share: login, logout, start, stop and state, each waiting for its answer. */
public final class VpnTestSupport {
    private VpnTestSupport() {
    }

    /**
     * Adds the listener and waits until it has been told the current state, which a new listener
     * gets right away but through two hops of the main looper, so it could come after later ones.
     */
    static void listen(@NonNull States states) {
        UnifiedSdk.addVpnStateListener(states);
        until("the current state", () -> !states.states.isEmpty());
        // The extra 200 ms lets a report still on its way arrive before clear, so none leaks into
        // the test.
        idleFor(200);
        states.clear();
    }

    /** Logs in anonymously; a failure fails the test. */
    public static User login() {
        return login(AuthMethod.anonymous());
    }

    public static User login(@NonNull AuthMethod method) {
        return new Answer<User>().run(a -> UnifiedSdk.getInstance().getBackend().login(method, a)).get();
    }

    /** Logs out (harmless when nobody is logged in) and waits for the answer. */
    @NonNull
    public static Answer<Void> logout() {
        return new Answer<Void>().run(a -> UnifiedSdk.getInstance().getBackend().logout(a));
    }

    /** Starts the VPN; the answer is not awaited. */
    @NonNull
    static Answer<Void> start(@NonNull SessionConfig config) {
        Answer<Void> answer = new Answer<>();
        UnifiedSdk.getInstance().getVpn().start(config, answer);
        return answer;
    }

    @NonNull
    static Answer<Void> start(@NonNull String location) {
        return start(new SessionConfig.Builder().withVirtualLocation(location).build());
    }

    @NonNull
    static Answer<Void> stop() {
        // Stops with reason M_UI and waits for the answer, as logout does.
        return new Answer<Void>().run(a -> UnifiedSdk.getInstance().getVpn().stop(TrackingConstants.GprReasons.M_UI, a));
    }

    static VpnState vpnState() {
        return new Answer<VpnState>().run(UnifiedSdk::getVpnState).get();
    }

    public static SessionInfo status() {
        return new Answer<SessionInfo>().run(UnifiedSdk::getStatus).get();
    }

    /** A state listener that records what it is told. */
    static final class States implements VpnStateListener {
        /**
         * Copy-on-write lists, since the SDK tells states on another thread while the test thread
         * reads them.
         */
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
            // Any occurrence since the last clear ends the wait, not only the latest state.
            until(state.name(), () -> states.contains(state));
        }

        /** The first error told, once one is (errors are told after the IDLE they end in). */
        @NonNull
        VpnException error() {
            until("an error", () -> !errors.isEmpty());
            // Only the first; later errors stay in errors.
            return errors.get(0);
        }
    }
}
