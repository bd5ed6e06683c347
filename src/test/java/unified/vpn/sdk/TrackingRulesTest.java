/*
 * Tests the tracking pipeline end to end. TrackerConfigReader turns the shipped tracker config
 * into a map that holds only the internal tracker. The remote daemon service takes MESSAGE_TRACK
 * bundles and either keeps each event in EventsStorage or uploads it to the test backend. The SDK
 * logging level filters what Logger writes. Each test starts the host first, and tearDown puts the
 * level back to ERROR so a level set in one test cannot change what later tests log.
 */
package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unified.vpn.sdk.Answer.until;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.ralvano.freevpnproxyserver.MainApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import bolts.Task;
import harness.DeviceRunner;
import harness.Host;
import inflate.InflateException;
import inflate.Inflator;

/**
 * The tracking rules: the shipped tracker config, what the daemon stores and what the
 * internal transport uploads, and the log level.
 */
@RunWith(DeviceRunner.class)
public class TrackingRulesTest {
    /**
     * The Robolectric application, used as the context for the config reader, the events storage
     * and the refusing context wrapper.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Started before the application is fetched, so Host.backend is available to the tests
        // that read its URL and reports.
        Host.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // loggingLevelDecidesWhatIsLogged leaves the level at VERBOSE, so it is reset here after
        // every test.
        UnifiedSdk.setLoggingLevel(Log.ERROR);
    }

    @Test
    public void trackerConfigNamesTheInternalTracker() throws Exception {
        Gson gson = new Gson();
        // The result of read() is taken at once without waiting, so the task must already be
        // complete when read returns with the executor passed here.
        TrackerConfigReader reader = new TrackerConfigReader(app, gson, new ResourceReader(app),
                Inflator.INSTANCE, new DirectExecutor());
        Map<String, TrackerData> trackers = reader.read().getResult();
        // Exactly one key is expected: any other tracker in the shipped config would fail this
        // equality.
        assertEquals(Collections.singleton(InternalReporting.TRACKER_KEY), trackers.keySet());
        assertTrue(trackers.get(InternalReporting.TRACKER_KEY).getTransport() instanceof InternalTrackingTransport);

        // a transport class that does not exist fails the whole config
        TrackerConfig broken = gson.fromJson(
                "{\"data\":[{\"key\":\"x\",\"transport_factory\":{\"type\":\"no.such.Transport\"}}]}", TrackerConfig.class);
        try {
            // inflate is called directly on the parsed object, skipping the resource read, so only
            // the unknown transport type can make it throw.
            reader.inflate(broken);
            fail("inflated an unknown class");
        } catch (InflateException expected) {
            // the daemon then has no trackers
        }
    }

    @Test
    public void daemonStoresEventsAndUploadsTheInternalOnes() {
        // The shared daemon service from DepsLocator, the same one the SDK uses, so its bound
        // daemon holds the real tracker config.
        RemoteDaemonService daemon = DepsLocator.instance().provide(RemoteDaemonService.class);
        EventsStorage storage = new EventsStorage(app, new Gson());
        ClientInfo client = ClientInfo.newBuilder().carrierId(MainApp.carrierId).addUrl(Host.backend.getUrl()).build();
        ConnectionErrorEvent error = new ConnectionErrorEvent.Builder()
                .setClientInfo(client).setErrorVersion(InternalTrackingTransport.ERROR_VERSION)
                .setErrorString("test_error").setException("test_error").build();
        // Reports from earlier tests are skipped by this count, so the checks below only see
        // uploads caused by these four events.
        int reportsBefore = Host.backend.getReports().size();
        // A copy-on-write list, because the daemon callbacks may add names while the test thread
        // reads the list.
        List<String> answered = new CopyOnWriteArrayList<>();

        // a tracker the config does not name: dropped, never answered
        track(daemon, "default", "perf", "{}", answered);
        // the internal tracker: an event its transport does not send stays stored
        track(daemon, InternalReporting.TRACKER_KEY, "custom", "{}", answered);
        // a perf event without client info cannot be sent, so it is dropped after the upload
        track(daemon, InternalReporting.TRACKER_KEY, InternalTrackingTransport.ACTION_PERF, "{}", answered);
        // a start error goes to the backend's error report
        track(daemon, InternalReporting.TRACKER_KEY, InternalTrackingTransport.ACTION_START_VPN,
                new Gson().toJson(error), answered);

        // Polls until an error report whose line starts with the hydraerror path and carries the
        // test error string reaches the backend.
        until(() -> Host.backend.getReports().stream().skip(reportsBefore)
                .anyMatch(r -> r.startsWith("/user/hydraerror ") && r.contains("test_error")));
        // Of the three events sent to the internal tracker, only the one named custom is expected
        // to remain stored.
        until(() -> names(storage).equals(Collections.singletonList("custom")));
        // Three answers come from the three internal-tracker messages. The default-tracker message
        // never calls back.
        assertEquals(3, answered.size());
        assertFalse(answered.contains("default"));
        // The perf event had no client info, so no perf report may appear among the new ones.
        assertTrue(Host.backend.getReports().stream().skip(reportsBefore).noneMatch(r -> r.startsWith("/user/perf ")));
    }

    @Test
    public void daemonBindGivesTrueOnlyWhenTheServiceBinds() {
        // Binding the shared service, which the running test application accepts.
        Task<Boolean> bound = DepsLocator.instance().provide(RemoteDaemonService.class).bind();
        until(bound::isCompleted);
        assertTrue(bound.getResult());

        // A context whose bindService always returns false, standing for a system that refuses the
        // bind.
        Context refusing = new ContextWrapper(app) {
            @Override
            public boolean bindService(Intent service, ServiceConnection conn, int flags) {
                return false;
            }
        };
        Task<Boolean> refused = new RemoteDaemonService(refusing).bind();
        until(refused::isCompleted);
        // A refused bind completes the task with a ServiceBindFailedException error rather than
        // with a false result.
        assertTrue(refused.getError() instanceof ServiceBindFailedException);
    }

    @Test
    public void loggingLevelDecidesWhatIsLogged() {
        // Logs go to this tag, and clearing ShadowLog drops items from earlier tests so only the
        // three calls below count.
        Logger logger = Logger.create("TrackingRulesTest");
        ShadowLog.clear();
        UnifiedSdk.setLoggingLevel(Log.WARN);
        // DEBUG is below WARN, so this line must not appear in the log.
        logger.debug("hidden %d", 1);
        logger.warning("shown %d", 2);
        UnifiedSdk.setLoggingLevel(Log.VERBOSE);
        // There are no format arguments, and the expected list shows the percent sign is kept
        // literally rather than treated as a format.
        logger.verbose("100% shown");
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TrackingRulesTest")) {
            logged.add(item.msg);
        }
        assertEquals(List.of("shown 2", "100% shown"), logged);
    }

    /**
     * Builds the track message: the event name, the tracker key and a props bundle holding the
     * JSON data. On completion the callback records the tracker key, so a dropped message leaves
     * no entry.
     */
    private static void track(RemoteDaemonService daemon, String tracker, String event, String data, List<String> answered) {
        Bundle props = new Bundle();
        props.putString(InternalTrackingTransport.KEY_DATA, data);
        Bundle message = new Bundle();
        message.putBundle("arg:event:props", props);
        message.putString("arg:event:name", event);
        message.putString("arg:event:transport", tracker);
        daemon.sendMessageToDaemon(DaemonsService.MESSAGE_TRACK, message, new DaemonCallback.Stub() {
            @Override
            public void onComplete(Bundle result) {
                answered.add(tracker);
            }
        });
    }

    /**
     * Reads back the stored events of the internal tracker and keeps only their names, in storage
     * order.
     */
    private static List<String> names(EventsStorage storage) {
        List<String> names = new ArrayList<>();
        for (JsonEvent event : storage.loadItems(InternalReporting.TRACKER_KEY)) {
            names.add(event.getEvent());
        }
        return names;
    }
}
