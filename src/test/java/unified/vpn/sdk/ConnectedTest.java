/*
 * Covers behaviour while a Hydra session is up: the state notification, the probe event handed to
 * the analytics delegate, the perf report reaching the backend and the CNL file downloaded on
 * connect. Those tests connect through start(), which builds an optimal-location Hydra session and
 * waits for the result from VpnTestSupport; tearDown stops the VPN and logs out. The last two
 * tests build UnifiedSDKNotificationService and PingTestService by hand with recording fakes and
 * their own executors, so they do not connect at all.
 */
package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unified.vpn.sdk.Answer.until;
import static unified.vpn.sdk.VpnTestSupport.login;
import static unified.vpn.sdk.VpnTestSupport.logout;
import static unified.vpn.sdk.VpnTestSupport.stop;
import static unified.vpn.sdk.VpnTestSupport.vpnState;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.ralvano.freevpnproxyserver.MainApp;

import okhttp3.Dns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import bolts.Task;
import harness.DeviceRunner;
import harness.Host;
import inflate.DelegateConfig;

/**
 * While connected: the notification, probes and internal tracking, and the remote files a
 * connection downloads.
 */
@RunWith(DeviceRunner.class)
public class ConnectedTest {
    /**
     * The id the state notification is posted under, used to look it up in the shadow notification
     * manager.
     */
    private static final int NOTIFICATION_ID = UnifiedSDKNotificationService.NOTIFICATION_ID_STATE;

    /** The analytics delegate the SDK is configured with; records what Telemetry hands it. */
    public static class RecordingDelegate implements SdkTrackerDelegate {
        /**
         * Static because the SDK builds the delegate from its class through DelegateConfig, so the
         * test never holds the instance; copy-on-write since tracking can run off the test thread.
         */
        static final List<String> EVENTS = new CopyOnWriteArrayList<>();

        @Override
        public void track(String eventName, Bundle bundle) {
            // Each record reads "name vpn_state results", for example "connection_probe CONNECTED"
            // followed by the results JSON, which the assertions match by prefix and substring.
            EVENTS.add(eventName + " " + bundle.getString("vpn_state") + " " + bundle.getString("results"));
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        stop();
        logout();
    }

    @Test
    public void connectedShowsNotificationRunsProbesAndUploadsReports() {
        // The list is static and outlives each test, so it is emptied before the delegate is
        // installed.
        RecordingDelegate.EVENTS.clear();
        // The delegate has to be in place before connecting, or the probe event would go
        // elsewhere.
        UnifiedSdkGlobal.update(DelegateConfig.create(RecordingDelegate.class));
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // Reports sent earlier are counted so the search below only looks at reports from this
        // test.
        int reportsBefore = Host.backend.getReports().size();

        // no login: the start fails and leaves the VPN idle
        assertNotNull(start().error);
        assertEquals(VpnState.IDLE, vpnState());

        login();
        assertNull(start().error);
        assertEquals(VpnState.CONNECTED, vpnState());

        // the daemon shows the state notification with traffic, titled and channelled as configured
        until(() -> text(notifications.getNotification(NOTIFICATION_ID)).startsWith("Connected"));
        Notification shown = notifications.getNotification(NOTIFICATION_ID);
        // The text must show a traffic rate: a down arrow and a per-second unit.
        assertTrue(text(shown), text(shown).contains("\u2193") && text(shown).contains("/s"));
        assertEquals(RuntimeEnvironment.getApplication().getString(com.ralvano.freevpnproxyserver.R.string.app_name),
                shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), shown.getChannelId());

        // the probe round reaches Telemetry; the outside test URL is unreachable, so it failed
        until(() -> probeEvent() != null);
        assertTrue(probeEvent(), probeEvent().startsWith("connection_probe CONNECTED"));
        assertTrue(probeEvent(), probeEvent().contains("\"success\":false"));

        // the node test's perf event goes through the daemon's internal tracker to the backend
        until(() -> Host.backend.getReports().stream().skip(reportsBefore)
                .anyMatch(r -> r.startsWith("/user/perf ") && r.contains(MainApp.carrierId)));

        stop();
        // Stopping the VPN has to remove the state notification, which can happen asynchronously.
        until(() -> notifications.getNotification(NOTIFICATION_ID) == null);
    }

    @Test
    public void connectDownloadsTheRemoteCnlFile() throws Exception {
        KeyValueStorage storage = DepsLocator.instance().provide(KeyValueStorage.class);
        // Both prefs are keyed by the carrier id and a file key and read the same storage the
        // connect writes to.
        RemoteFilePrefs cnl = new RemoteFilePrefs(storage, MainApp.carrierId, RemoteFileListener.FILE_KEY_CNL);
        RemoteFilePrefs bpl = new RemoteFilePrefs(storage, MainApp.carrierId, RemoteFileListener.FILE_KEY_BPL);
        login();
        // Remote config is updated before connecting because it is what names the files a connect
        // downloads.
        assertNull(new Answer<Void>().run(a -> UnifiedSdk.getInstance().getRemoteConfig().update(0, a)).error);

        assertNull(start().error);
        // The download runs after the connect returns, so the test waits until the file is
        // recorded.
        until(cnl::hasFile);
        assertEquals(Host.backend.getUrl() + "/files/cnl.json", cnl.fileUrl());
        // The downloaded file is read back from its recorded path; it holds an empty JSON list.
        assertEquals("[]", new String(Files.readAllBytes(new File(cnl.filePath()).toPath())).trim());
        // the remote config names no bpl file, so none is recorded
        assertFalse(bpl.hasFile());
        assertEquals("", bpl.fileUrl());
    }

    @Test
    public void theNotificationIsRefreshedWhileConnected() {
        Context app = RuntimeEnvironment.getApplication();
        List<Integer> sent = new CopyOnWriteArrayList<>();
        // The override records message codes instead of talking to a daemon, so the test can count
        // notification sends.
        RemoteDaemonService daemon = new RemoteDaemonService(app) {
            @Override
            public void sendMessageToDaemon(int what, Bundle bundle, DaemonCallback callback) {
                sent.add(what);
            }
        };
        // The service gets its own timer so the refresh runs on it and can be stopped at the end.
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        UnifiedSDKNotificationService service = new UnifiedSDKNotificationService(app, new EventBus(app),
                DepsLocator.instance().provide(UnifiedSdkConfigSource.class),
                DepsLocator.instance().provide(NotificationDelegate.class),
                DepsLocator.instance().provide(DefaultNotificationDelegate.class),
                daemon, timer);
        // one state event; the speed refresh then sends the notification again
        service.onReceiveEvent(new VpnStateEvent(VpnState.CONNECTED));
        // Waiting for three sends rather than two shows the refresh repeats instead of firing
        // once.
        until(() -> sent.size() >= 3);
        assertEquals(Collections.nCopies(3, DaemonsService.MESSAGE_NOTIFICATION), sent.subList(0, 3));
        // shutdownNow stops the repeating refresh so it does not run on after the test.
        timer.shutdownNow();
    }

    @Test
    public void aStoppedPingKeepsItsResultForTheTest() throws Exception {
        PingResult measured = new PingResult();
        CountDownLatch started = new CountDownLatch(1);
        List<Long> stopped = new CopyOnWriteArrayList<>();
        PingService pings = new PingService() {
            @Override
            public long startPing(String host) {
                started.countDown();
                // Every ping started by the fake gets id 5.
                return 5;
            }

            @Override
            public PingResult stopPing(long pingId) {
                // a ping gives its result once, when it is stopped
                PingResult result = stopped.contains(pingId) ? null : measured;
                stopped.add(pingId);
                return result;
            }
        };
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        PingTestService service = new PingTestService(pings, new Dns[]{Dns.SYSTEM}, executor);
        service.startPing("127.0.0.1", 0);
        // Waits until the ping has really started on the executor; stopping before that would test
        // nothing.
        assertTrue(started.await(30, TimeUnit.SECONDS));
        // stopPing takes the one result the fake hands out, so test() can only return it if the
        // service kept it.
        service.stopPing();
        Task<PingResult> test = service.test();
        test.waitForCompletion();
        assertSame(measured, test.getResult());
        // A single 5 in stopped shows the service did not stop the ping again to answer test().
        assertEquals(Collections.singletonList(5L), stopped);
        executor.shutdown();
    }

    private static Answer<Void> start() {
        SessionConfig session = new SessionConfig.Builder()
                .withReason(TrackingConstants.GprReasons.M_UI)
                .withTransport(HydraTransport.TRANSPORT_ID)
                .withVirtualLocation(UnifiedSdk.COUNTRY_OPTIMAL)
                .build();
        // Blocks until the start finishes; error is null on success.
        return VpnTestSupport.start(session).await();
    }

    /**
     * Returns the first probe record, or null until one has been tracked, which is what the until
     * loop waits on.
     */
    private static String probeEvent() {
        for (String event : RecordingDelegate.EVENTS) {
            if (event.startsWith("connection_probe")) {
                return event;
            }
        }
        return null;
    }

    private static String text(Notification notification) {
        // A missing notification or text becomes "" so callers can call string methods without
        // null checks.
        CharSequence text = notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        return text == null ? "" : text.toString();
    }
}
