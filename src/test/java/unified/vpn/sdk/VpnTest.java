/*
 * Drives the VPN end to end on the device runner. Each test starts from a running Host, an
 * anonymous login and a States recorder that listen() has already emptied of the initial state, so
 * assertions see only what a step causes. Tests clear the recorder just before the action under
 * test, then wait through until or idleFor, because state callbacks arrive asynchronously.
 * tearDown undoes the shared SDK settings: it stops the VPN, removes the listener, turns
 * reconnection back on and restores a single Hydra transport, so one test's fallback transport or
 * disabled reconnection does not leak into the next. The last test checks ClientNotifier on its
 * own, outside the SDK.
 */
package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unified.vpn.sdk.VpnState.CONNECTED;
import static unified.vpn.sdk.VpnState.CONNECTING_CREDENTIALS;
import static unified.vpn.sdk.VpnState.CONNECTING_PERMISSIONS;
import static unified.vpn.sdk.VpnState.CONNECTING_VPN;
import static unified.vpn.sdk.VpnState.DISCONNECTING;
import static unified.vpn.sdk.VpnState.IDLE;
import static unified.vpn.sdk.VpnState.PAUSED;
import static unified.vpn.sdk.Answer.idleFor;
import static unified.vpn.sdk.Answer.until;
import static unified.vpn.sdk.VpnTestSupport.start;
import static unified.vpn.sdk.VpnTestSupport.status;
import static unified.vpn.sdk.VpnTestSupport.vpnState;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;

import com.ralvano.freevpnproxyserver.MainApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import harness.DeviceRunner;
import harness.Host;
import inflate.DelegateConfig;
import unified.vpn.sdk.VpnTestSupport.States;

/**
 * The VPN through UnifiedSdk, AFVpnService, UnifiedVpn, HydraTransport and the engine
 * stand-in; the automatic restart on StateSwitchEvent; reconnection after a transport error.
 */
@RunWith(DeviceRunner.class)
public class VpnTest {
    /**
     * Shared recorder that setUp registers and tearDown removes; tests call clear() before each
     * step so that its lists hold only the states that step produced.
     */
    private final States states = new States();

    @Before
    public void setUp() throws Exception {
        Host.start();
        VpnTestSupport.login();
        VpnTestSupport.listen(states);
    }

    @After
    public void tearDown() {
        VpnTestSupport.stop();
        UnifiedSdk.removeVpnStateListener(states);
        // Undoes setReconnectionEnabled(false) and the two-transport list from the transport-error
        // test; the update answer is not awaited.
        UnifiedSdk.setReconnectionEnabled(true);
        UnifiedSdk.update(Collections.singletonList(HydraTransportConfig.create()), new Answer<Void>());
        VpnTestSupport.logout();
    }

    @Test
    public void startConnectsReportsAndStopReturnsToIdle() {
        List<long[]> traffic = new CopyOnWriteArrayList<>();
        TrafficListener trafficListener = (tx, rx) -> traffic.add(new long[]{tx, rx});
        VpnCallback<Parcelable> callListener = parcelable -> {
        };
        // Added and then removed at once. At adding it is still told the current state, but it
        // must hear nothing from the start below.
        States removed = new States();
        UnifiedSdk.addVpnStateListener(removed);
        UnifiedSdk.removeVpnStateListener(removed);
        UnifiedSdk.addTrafficListener(trafficListener);
        UnifiedSdk.addVpnCallListener(callListener);
        assertTrue(UnifiedSdkGlobal.getInstance().vpnCallbacks.contains(callListener));

        // start() does not wait, so await() blocks for the callback. A null error only means the
        // start call succeeded, which is why CONNECTED is still awaited on the listener.
        Answer<Void> started = start("us").await();
        assertNull(started.error);
        states.waitFor(CONNECTED);
        // Compares the whole sequence, not just CONNECTED. setUp emptied the recorder, so a
        // repeated, missing or reordered state fails here.
        assertEquals(Arrays.asList(CONNECTING_PERMISSIONS, CONNECTING_CREDENTIALS, CONNECTING_VPN, CONNECTED),
                states.states);
        assertEquals(CONNECTED, vpnState());

        // Emptied after connecting, so the until below needs an update sent while connected, not
        // one left over from connecting.
        traffic.clear();
        until("a traffic update", () -> !traffic.isEmpty());
        Answer<TrafficStats> stats = new Answer<>();
        UnifiedSdk.getTrafficStats(stats);
        assertNotNull(stats.await().value);

        SessionInfo info = status();
        assertEquals(CONNECTED, info.getVpnState());
        // The location echoes the "us" passed to start, while the country below comes from the
        // connected server's info.
        assertEquals("us", info.getSessionConfig().getLocation());
        assertEquals("US", info.getConnectedServerInfo().getCountry());
        assertFalse(info.getConnectedServerInfo().getIp().isEmpty());
        assertEquals(HydraTransport.TRANSPORT_ID, info.getConnectionStatus().getProtocol());
        // The message argument prints the whole transport config when the "tranceport" key is
        // absent.
        assertTrue(info.getTransportConfig(), info.getTransportConfig().contains("\"tranceport\""));

        // Cleared just before stop so the list holds only the disconnect states.
        states.clear();
        assertNull(VpnTestSupport.stop().error);
        states.waitFor(IDLE);
        assertEquals(Arrays.asList(DISCONNECTING, IDLE), states.states);
        assertEquals(IDLE, vpnState());
        assertEquals(IDLE, status().getVpnState());
        // the removed listener (removed through a new wrapper) only had the current state at adding
        assertFalse(removed.states.contains(CONNECTED));

        UnifiedSdk.removeTrafficListener(trafficListener);
        UnifiedSdk.removeVpnCallListener(callListener);
    }

    @Test
    public void stateSwitchEventRestartsTheLastStartOnlyForItsCarrierWhenIdle() {
        // A full start and stop leaves a last start, at location "de", for the switch events below
        // to replay.
        assertNull(start("de").await().error);
        VpnTestSupport.stop();
        states.waitFor(IDLE);
        EventBus bus = UnifiedSdkGlobal.getInstance().eventBus;
        ClientInfo client = ClientInfo.newBuilder().carrierId(MainApp.carrierId).build();
        // Same builder, but a carrier other than MainApp.carrierId, so the two events differ only
        // in whom they name.
        ClientInfo other = ClientInfo.newBuilder().carrierId("other-carrier").build();

        states.clear();
        // Neither event may restart: the first names another carrier, and the second names
        // CONNECTING_VPN rather than CONNECTED.
        bus.post(new StateSwitchEvent(new Pair<>(CONNECTED, other)));
        bus.post(new StateSwitchEvent(new Pair<>(CONNECTING_VPN, client)));
        // Absence has no state to wait for, so a fixed 1.5 s pause gives a late restart time to
        // show up.
        idleFor(1500);
        assertTrue(states.states.isEmpty());
        assertEquals(IDLE, vpnState());

        bus.post(new StateSwitchEvent(new Pair<>(CONNECTED, client)));
        states.waitFor(CONNECTED);
        SessionConfig restarted = status().getSessionConfig();
        // The restart marks its session with reason "a_network" and reuses the last location,
        // "de".
        assertEquals("a_network", restarted.getReason());
        assertEquals("de", restarted.getLocation());

        // while connected the same event starts nothing
        states.clear();
        bus.post(new StateSwitchEvent(new Pair<>(CONNECTED, client)));
        idleFor(1500);
        assertTrue(states.states.isEmpty());
    }

    @Test
    public void transportErrorReconnectsWithTheNextTransportOnlyWhenEnabled() {
        // A second transport with its own id on the same Hydra factory. Listed after the default
        // config, it is the next one a reconnection moves to.
        TransportConfig fallback = new TransportConfig("hydra-fallback",
                DelegateConfig.create(HydraTransportFactory.class), null);
        Answer<Void> updated = new Answer<>();
        UnifiedSdk.update(Arrays.asList(HydraTransportConfig.create(), fallback), updated);
        // Awaited so that both transports are in place before the first start.
        updated.await();

        // disabled: the error ends the connection although the fallback handler would take it
        UnifiedSdk.setReconnectionEnabled(false);
        assertNull(start("us").await().error);
        states.clear();
        // crash() raises a transport error. With reconnection off, the listener should see
        // DISCONNECTING and IDLE, then the error carrying ERROR_CRASH.
        AFHydra.crash();
        states.waitFor(IDLE);
        assertEquals(Arrays.asList(DISCONNECTING, IDLE), states.states);
        // error() waits, because the error is told after IDLE. The cast fails if the error is
        // another VpnException type.
        assertEquals(AFHydra.ERROR_CRASH, ((VpnTransportException) states.error()).getCode());

        // enabled: paused, then connected again with the next transport
        UnifiedSdk.setReconnectionEnabled(true);
        assertNull(start("us").await().error);
        states.clear();
        AFHydra.crash();
        states.waitFor(CONNECTED);
        // PAUSED instead of DISCONNECTING, then a whole new connect sequence, with no error
        // reported to the listener.
        assertEquals(Arrays.asList(PAUSED, CONNECTING_PERMISSIONS, CONNECTING_CREDENTIALS, CONNECTING_VPN, CONNECTED),
                states.states);
        assertTrue(states.errors.isEmpty());
        // Naming the fallback's id shows that the reconnect moved on rather than reusing the
        // crashed transport.
        assertEquals("hydra-fallback", status().getSessionConfig().getTransport());

        // the last transport has no next one: the error ends the connection
        states.clear();
        // This crash hits the fallback, the last in the list, so it ends the connection as in the
        // disabled case.
        AFHydra.crash();
        states.waitFor(IDLE);
        assertEquals(Arrays.asList(DISCONNECTING, IDLE), states.states);
        assertTrue(states.error() instanceof VpnTransportException);
    }

    @Test
    public void vpnCallsFromTwoThreadsReachTheListenerOneAfterTheOther() throws Exception {
        // A bare notifier with its own StateHolder, so only its own handling of concurrent calls
        // is exercised.
        ClientNotifier notifier = new ClientNotifier(Logger.create("test"), new StateHolder(Logger.create("test")));
        CountDownLatch inFirstCall = new CountDownLatch(1);
        AtomicInteger calls = new AtomicInteger();
        notifier.listenVpnCallback(new IRemoteVpnDataCallback.Stub() {
            @Override
            public void onVpnCall(Bundle args) {
                // Only the first call blocks: it releases the latch and then holds the callback
                // for 300 ms, so the second call overlaps it.
                if (calls.incrementAndGet() == 1) {
                    inFirstCall.countDown();
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        });
        Thread first = new Thread(() -> notifier.onVpnCall(new Bundle()));
        first.start();
        // Waits until the first thread is inside the callback before broadcasting from this
        // thread.
        assertTrue(inFirstCall.await(10, TimeUnit.SECONDS));
        // the second broadcast waits for the first instead of failing on the same list
        notifier.onVpnCall(new Bundle());
        first.join();
        // Both calls reached the callback. A failing second broadcast would already have thrown on
        // this thread.
        assertEquals(2, calls.get());
    }
}
