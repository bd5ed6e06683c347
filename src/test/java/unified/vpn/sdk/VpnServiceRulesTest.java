/*
 * Exercises the VPN error paths and the rules around starting it. The paths covered are a start
 * without login, a refused and then granted permission, a revoke through the service binder, the
 * credentials adapter calls, the captive portal check and the first credentials-source lookup. A
 * States listener, registered in setUp and removed in tearDown, records each VPN state change so
 * whole sequences can be compared. tearDown also clears the prepare result, stops the VPN and logs
 * out, so every test starts idle and logged out.
 */
package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static unified.vpn.sdk.Answer.until;
import static unified.vpn.sdk.VpnState.CONNECTED;
import static unified.vpn.sdk.VpnState.CONNECTING_CREDENTIALS;
import static unified.vpn.sdk.VpnState.CONNECTING_PERMISSIONS;
import static unified.vpn.sdk.VpnState.DISCONNECTING;
import static unified.vpn.sdk.VpnState.IDLE;
import static unified.vpn.sdk.VpnTestSupport.start;
import static unified.vpn.sdk.VpnTestSupport.vpnState;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.ralvano.freevpnproxyserver.MainApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import bolts.CancellationTokenSource;
import bolts.Task;
import harness.DeviceRunner;
import harness.Host;
import unified.vpn.sdk.VpnTestSupport.States;

/**
 * The rules and error paths of the VPN: a start without a login, the VPN permission asked
 * and refused, a revoke, and the credentials calls the VPN service makes to the app's provider.
 */
@RunWith(DeviceRunner.class)
public class VpnServiceRulesTest {
    /**
     * Records the VPN states and the last error the SDK reported, in arrival order.
     */
    private final States states = new States();

    @Before
    public void setUp() throws Exception {
        Host.start();
        VpnTestSupport.listen(states);
    }

    @After
    public void tearDown() {
        // A null prepare result means no permission screen, undoing the prompt set by the
        // permission test.
        ShadowVpnService.setPrepareResult(null);
        VpnTestSupport.stop();
        UnifiedSdk.removeVpnStateListener(states);
        VpnTestSupport.logout();
    }

    @Test
    public void startWithoutLoginFailsWithTheBackendErrorAndEndsIdle() {
        // Logged out, so the credentials request is refused by the backend with not-authorized.
        VpnTestSupport.logout();
        Answer<Void> started = start("us").await();
        assertTrue(started.error instanceof PartnerApiException);
        assertEquals(PartnerApiException.CODE_NOT_AUTHORIZED, ((PartnerApiException) started.error).getContent());
        states.waitFor(IDLE);
        // The VPN gets as far as the credentials step, then goes through DISCONNECTING back to
        // IDLE.
        assertEquals(Arrays.asList(CONNECTING_PERMISSIONS, CONNECTING_CREDENTIALS, DISCONNECTING, IDLE), states.states);
        assertTrue(states.error() instanceof PartnerApiException);
        assertEquals(IDLE, vpnState());
    }

    @Test
    public void refusedPermissionEndsIdleAndGrantedOneConnects() {
        VpnTestSupport.login();
        // A non-null prepare intent makes the VPN permission look not yet granted, so a start must
        // ask for it.
        ShadowVpnService.setPrepareResult(new Intent());

        Answer<Void> refused = start("us");
        // Cancelling the permission screen fails the start before the credentials step, as the
        // shorter state list shows.
        answerPermission(Activity.RESULT_CANCELED);
        assertTrue(refused.await().error instanceof VpnPermissionDeniedException);
        states.waitFor(IDLE);
        assertEquals(Arrays.asList(CONNECTING_PERMISSIONS, DISCONNECTING, IDLE), states.states);
        assertTrue(states.error() instanceof VpnPermissionDeniedException);

        // The states are cleared so the granted start is checked apart from the refused one.
        states.clear();
        Answer<Void> granted = start("us");
        answerPermission(Activity.RESULT_OK);
        assertNull(granted.await().error);
        assertEquals(CONNECTED, vpnState());
    }

    @Test
    public void revokeEndsIdleWithPermissionRevoked() throws Exception {
        VpnTestSupport.login();
        assertNull(start("us").await().error);
        states.waitFor(CONNECTED);
        states.clear();

        // the system's revoke call on the service's binder
        IBinder binder = bindVpnService();
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // transact returns true only when the binder handled this code; the VPN then goes to IDLE
        // with a revoked-permission error.
        assertTrue(binder.transact(IBinder.LAST_CALL_TRANSACTION, data, reply, 0));
        // Both parcels came from obtain and are returned to the pool once the call is done.
        data.recycle();
        reply.recycle();

        states.waitFor(IDLE);
        // Only the states after clear() remain, so the connect sequence is not part of this check.
        assertEquals(Arrays.asList(DISCONNECTING, IDLE), states.states);
        assertTrue(states.error() instanceof VpnPermissionRevokedException);
    }

    @Test
    public void credentialsCallsAddTrackingDataAndPassTheSourceErrors() throws Exception {
        VpnTestSupport.login();
        Context context = RuntimeEnvironment.getApplication();
        CredentialsSourceAdapter adapter = new CredentialsSourceAdapter(context);
        SwitcherParametersReader reader = new SwitcherParametersReader(SwitchableCredentialsSource.getGson());
        ClientInfo client = ClientInfo.newBuilder().carrierId(MainApp.carrierId).build();
        // Start extras for an empty session, to which the test adds a parent attempt id that must
        // reach the tracking data.
        Bundle extra = reader.startExtras(client, SessionConfig.empty());
        extra.putString("parent_caid", "parent-1");
        ConnectionAttemptId attempt = ConnectionAttemptId.generateId();

        // the optimal location is tracked as OPT; the reason and parent attempt come from the start
        VpnServiceCredentials optimal = offMain(() -> adapter.loadCredentials(
                "", TrackingConstants.GprReasons.M_UI, attempt, AppPolicy.forAll(), extra, false));
        assertEquals("OPT", optimal.trackingData.getString("vl_code"));
        assertEquals(TrackingConstants.GprReasons.M_UI, optimal.trackingData.getString("reason"));
        assertEquals("parent-1", optimal.trackingData.getString("parent_caid"));
        assertEquals(attempt, optimal.connectionAttemptId);
        // The custom params hold the backend response, which must parse back to at least one
        // server.
        assertFalse(reader.credentialsFromResponse(optimal.customParams).getServers().isEmpty());

        VpnServiceCredentials germany = offMain(() -> adapter.loadCredentials(
                "de", TrackingConstants.GprReasons.A_RECONNECT, attempt, AppPolicy.forAll(), extra, true));
        assertEquals("de", germany.trackingData.getString("vl_code"));
        assertEquals("DE", reader.credentialsFromResponse(germany.customParams).getServers().get(0).getCountry());

        // start extras without a session: a VpnException passes as is, any other error is wrapped
        try {
            // Extras without a session: with the last argument true, the failure is wrapped in
            // CredentialsLoadException around an IllegalArgumentException.
            offMain(() -> adapter.loadCredentials("de", TrackingConstants.GprReasons.M_UI, attempt, AppPolicy.forAll(), new Bundle(), true));
            fail();
        } catch (CredentialsLoadException expected) {
            assertTrue(expected.getCause() instanceof IllegalArgumentException);
        }
        try {
            // With the last argument false, the failure is a VpnException of another kind, not the
            // wrapping one.
            offMain(() -> adapter.loadCredentials("de", TrackingConstants.GprReasons.M_UI, attempt, AppPolicy.forAll(), new Bundle(), false));
            fail();
        } catch (VpnException expected) {
            assertFalse(expected instanceof CredentialsLoadException);
        }

        // failed starts are reported with the location code and parent attempt
        Exception reported = offMain(() -> adapter.getReportingParams(extra, new VpnException("failed")));
        Bundle params = ((TrackableException) reported).getTrackingData();
        assertEquals("OPT", params.getString("vl_code"));
        assertEquals("parent-1", params.getString("parent_caid"));

        // the start arguments an always-on start reuses; none after storing none
        VpnStartArguments arguments = VpnStartArguments.newBuilder().setVirtualLocation("jp")
                .setReason(TrackingConstants.GprReasons.M_UI).setAppPolicy(AppPolicy.forAll()).setExtra(extra).build();
        // offMain takes a Callable, so the store call is wrapped to return null.
        offMain(() -> {
            adapter.storeStartArguments(arguments);
            return null;
        });
        VpnStartArguments loaded = offMain(adapter::loadStartArguments);
        assertEquals("jp", loaded.getVirtualLocation());
        assertEquals("parent-1", loaded.getExtra().getString("parent_caid"));
        offMain(() -> {
            // Storing null clears the saved arguments, and the next load returns null.
            adapter.storeStartArguments(null);
            return null;
        });
        assertNull(offMain(adapter::loadStartArguments));
    }

    @Test
    public void captivePortalCheckEndsOnceWhicheverOfCheckAndCancelComesFirst() {
        // The checker lambda keeps the callback of the latest check, so the test decides by hand
        // when the check completes or fails.
        CompletableCallback[] checker = new CompletableCallback[1];
        ServiceCredentials credentials = new ServiceCredentials(RuntimeEnvironment.getApplication(),
                VpnRouter.EMPTY, (context, router, callback, extra) -> checker[0] = callback);

        CancellationTokenSource stopAfterCheck = new CancellationTokenSource();
        Task<Void> passed = credentials.checkCaptivePortal(new Bundle(), stopAfterCheck.getToken());
        // The check completes before the cancel, so the task ends successfully and the later
        // cancel does not change it.
        checker[0].complete();
        stopAfterCheck.cancel();
        assertTrue(passed.isCompleted());
        assertFalse(passed.isCancelled() || passed.isFaulted());

        CancellationTokenSource stopBeforeCheck = new CancellationTokenSource();
        Task<Void> cancelled = credentials.checkCaptivePortal(new Bundle(), stopBeforeCheck.getToken());
        // The cancel comes first, so the task ends cancelled and the later portal error is not
        // reported.
        stopBeforeCheck.cancel();
        checker[0].error(new CaptivePortalException("portal"));
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void theFirstCredentialsLookupWaitsForTheSourceWithoutBlockingItsSetting() throws Exception {
        // the source the SDK set, then none cached, as before a first lookup
        CredentialsSource source = new CredentialsSourceHolder().getCredentialsSource();
        // The cached source is a static field, hence the null target. Clearing it makes the next
        // lookup behave as a first lookup.
        Field cached = CredentialsSourceHolder.class.getDeclaredField("credentialsSource");
        cached.setAccessible(true);
        cached.set(null, null);
        try {
            CredentialsSource[] found = new CredentialsSource[1];
            // A daemon thread, so the test JVM is not held open if the lookup never returns.
            Thread lookup = new Thread(() -> found[0] = new CredentialsSourceHolder().getCredentialsSource());
            lookup.setDaemon(true);
            lookup.start();
            // The lookup must be blocked waiting before the source is set, otherwise the set would
            // not test the hand-off.
            until("the lookup to wait", () -> lookup.getState() == Thread.State.WAITING);
            Thread set = new Thread(() -> CredentialsContentProvider.setCredentialsSource(source));
            set.setDaemon(true);
            set.start();
            // Both joins are bounded, so a hang shows up as a failed assertion instead of a stuck
            // test.
            set.join(10_000);
            lookup.join(10_000);
            assertFalse("setting the source hangs", set.isAlive());
            assertSame(source, found[0]);
        } finally {
            // Restores the source the SDK had set, so later tests find it cached.
            cached.set(null, source);
        }
    }

    /** Runs a blocking call off the main thread while the main looper keeps running. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        // One-element arrays carry the result and the error out of the lambda.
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
        // Polls with until instead of join, so the main looper keeps running while the call is in
        // progress.
        until("a blocking call", () -> !thread.isAlive());
        if (error[0] != null) {
            // The thread's own exception is rethrown unchanged, so callers can catch its exact
            // type.
            throw error[0];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    private void answerPermission(int resultCode) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] asked = new Intent[1];
        // Polls the started activities until the permission activity appears, skipping any other
        // activity started meanwhile.
        until("the permission screen", () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && StartVPNServiceShadowActivity.class.getName().equals(next.getComponent().getClassName())) {
                asked[0] = next;
            }
            return asked[0] != null;
        });
        StartVPNServiceShadowActivity activity =
                Robolectric.buildActivity(StartVPNServiceShadowActivity.class, asked[0]).setup().get();
        Intent prepare = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(prepare, resultCode, null);
    }

    private IBinder bindVpnService() {
        Application app = RuntimeEnvironment.getApplication();
        IBinder[] bound = new IBinder[1];
        // BIND_AUTO_CREATE creates the service if needed. The connection keeps the binder, and the
        // test waits until it is set.
        app.bindService(new Intent(app, AFVpnService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        until("the VPN service", () -> bound[0] != null);
        return bound[0];
    }
}
