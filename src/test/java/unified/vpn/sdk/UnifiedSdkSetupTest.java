/*
 * Drives the static UnifiedSdk setup calls and reads their effects back through the shared
 * UnifiedSdkConfigSource held by UnifiedSdkGlobal. The calls covered are named instances, SDK
 * info, settings, config updates and transport registration. The result helper blocks on a bolts
 * Task. transportNames bridges the Kotlin suspend loadTransports into blocking Java with
 * runBlocking. Several tests switch the callback mode, so tearDown always restores UI mode for the
 * next test.
 */
package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.ralvano.freevpnproxyserver.MainApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import bolts.Task;
import harness.DeviceRunner;
import harness.Host;
import inflate.DelegateConfig;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/** The SDK set-up calls, through UnifiedSdk's statics as the app calls them. */
@RunWith(DeviceRunner.class)
public class UnifiedSdkSetupTest {
    /**
     * The config source shared by every SDK instance; the tests use it to see what each static
     * call stored.
     */
    private UnifiedSdkConfigSource source;

    @Before
    public void setUp() throws Exception {
        Host.start();
        source = UnifiedSdkGlobal.getInstance().configSource;
    }

    @After
    public void tearDown() {
        // updatesAreStoredAndAnnounced switches to BACKGROUND, and tests that expect callbacks on
        // the main thread need UI mode back.
        UnifiedSdk.update(UnifiedSdkConfig.CallbackMode.UI);
    }

    /**
     * A client for the given carrier that talks to the test backend.
     */
    private static ClientInfo client(String carrier) {
        return ClientInfo.newBuilder().addUrl(Host.backend.getUrl()).carrierId(carrier).build();
    }

    /**
     * Blocks the calling thread until the task finishes, then returns its result.
     */
    private static <T> T result(Task<T> task) throws InterruptedException {
        task.waitForCompletion();
        return task.getResult();
    }

    private List<String> transportNames() throws InterruptedException {
        List<String> names = new ArrayList<>();
        // runBlocking runs the suspend call on this thread. The lambda passes its continuation
        // straight to loadTransports, and the call blocks until the list is ready.
        List<? extends TransportConfig> configs = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> source.loadTransports(continuation));
        for (TransportConfig config : configs) {
            names.add(config.getName());
        }
        return names;
    }

    /**
     * Reduces registered clients to their carrier ids, so membership can be checked by carrier.
     */
    private static List<String> carriers(List<ClientInfo> clients) {
        List<String> carriers = new ArrayList<>();
        for (ClientInfo info : clients) {
            carriers.add(info.getCarrierId());
        }
        return carriers;
    }

    @Test
    public void instancesByNameClientAndConfig() throws Exception {
        UnifiedSdk sdk = UnifiedSdk.getInstance();
        // The no-argument lookup and the DEFAULT name reach the same instance.
        assertSame(sdk, UnifiedSdk.getInstance(UnifiedSdk.DEFAULT));
        // the same name gives the same instance; the later client and config are ignored
        assertSame(sdk, UnifiedSdk.getInstance(client("ignored")));
        assertSame(sdk, UnifiedSdk.getInstance(client("ignored"), UnifiedSdkConfig.newBuilder().build()));

        // A second named instance with its own carrier and BACKGROUND callbacks, registered beside
        // the default one.
        UnifiedSdk second = UnifiedSdk.getInstance("second", client("second-carrier"),
                UnifiedSdkConfig.newBuilder().runCallbacksOn(UnifiedSdkConfig.CallbackMode.BACKGROUND).build());
        assertNotSame(sdk, second);
        assertSame(second, UnifiedSdk.getInstance("second"));
        // Creating a named instance also registers its client in the shared config source.
        assertTrue(carriers(result(source.loadRegisteredClients())).contains("second-carrier"));
        // its callbacks run in its own mode: on a background thread without the main looper
        Answer<Boolean> loggedIn = new Answer<>();
        // The second instance has never logged in, so the answer is false.
        second.getBackend().isLoggedIn(loggedIn);
        assertFalse(loggedIn.await().value);
        // In BACKGROUND mode the answer must come on a thread other than the main looper's.
        assertNotEquals(Looper.getMainLooper().getThread(), loggedIn.thread);

        // Clearing the instance also removes its client from the registered clients.
        UnifiedSdk.clearInstance("second");
        assertFalse(carriers(result(source.loadRegisteredClients())).contains("second-carrier"));
        // Both a cleared name and a never-used name throw NullPointerException on lookup.
        for (String name : Arrays.asList("second", "no-such-instance")) {
            try {
                UnifiedSdk.getInstance(name);
                fail("An unknown name gave an instance: " + name);
            } catch (NullPointerException expected) {
                // an unknown name fails
            }
        }
        // Clearing a name that was never created changes nothing: the default instance is still
        // returned.
        UnifiedSdk.clearInstance("no-such-instance");
        assertSame(sdk, UnifiedSdk.getInstance());

        // clearInstances removes the default instance too, so even the no-argument lookup throws.
        UnifiedSdk.clearInstances();
        try {
            UnifiedSdk.getInstance();
            fail("clearInstances left the default instance");
        } catch (NullPointerException expected) {
            // all gone
        }
    }

    @Test
    public void infoGivesDeviceCarrierAndToken() {
        Backend backend = UnifiedSdk.getInstance().getBackend();
        Answer<SdkInfo> before = new Answer<>();
        UnifiedSdk.getInstance().getInfo(before);
        // no login yet: an empty token, but the device and carrier are known
        assertEquals("", before.get().getAccessToken());
        assertFalse(before.get().getDeviceId().isEmpty());
        assertEquals(MainApp.carrierId, before.get().getCarrierId());

        VpnTestSupport.login();
        Answer<SdkInfo> after = new Answer<>();
        UnifiedSdk.getInstance().getInfo(after);
        // After login the info token equals the backend's own token. The device id stays unchanged
        // across the login.
        assertEquals(backend.getAccessToken(), after.get().getAccessToken());
        assertFalse(after.get().getAccessToken().isEmpty());
        assertEquals(before.get().getDeviceId(), after.get().getDeviceId());

        // get() waits for the logout, so the next test starts logged out.
        VpnTestSupport.logout().get();
    }

    @Test
    public void settingsReachTheSdk() throws Exception {
        // Each setter is checked by reading the same flag back from the config source, first off,
        // then on again.
        UnifiedSdk.setAnalyticsEnabled(false);
        UnifiedSdk.setReconnectionEnabled(false);
        assertFalse(result(source.isAnalyticsEnabled()));
        assertFalse(result(source.isReconnectionEnabled()));
        UnifiedSdk.setAnalyticsEnabled(true);
        UnifiedSdk.setReconnectionEnabled(true);
        assertTrue(result(source.isAnalyticsEnabled()));
        assertTrue(result(source.isReconnectionEnabled()));

        UnifiedSdk.setUseFallbackUrls(false);
        result(source.isAnalyticsEnabled()); // the writes run in call order: this one is done now
        KeyValueStorage storage = DepsLocator.instance().provide(KeyValueStorage.class);
        // The fallback flag is kept as the string "false" under this key in the shared key-value
        // storage.
        assertEquals("false", storage.getString("unified.vpn.sdk.config.fallback_urls", ""));
        // Restored to true so later tests run with fallback URLs on.
        UnifiedSdk.setUseFallbackUrls(true);

        Logger logger = Logger.create("SetupTestLog");
        // DEBUG shows the first line. ERROR then hides the second debug line but keeps the error.
        UnifiedSdk.setLoggingLevel(Log.DEBUG);
        logger.debug("shown");
        UnifiedSdk.setLoggingLevel(Log.ERROR);
        logger.debug("hidden");
        logger.error("error shown");
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SetupTestLog")) {
            messages.add(item.msg);
        }
        assertEquals(Arrays.asList("shown", "error shown"), messages);
    }

    @Test
    public void updatesAreStoredAndAnnounced() throws Exception {
        // A second transport built from the Hydra factory under a new name.
        TransportConfig extra = new TransportConfig("extra-transport",
                DelegateConfig.create(HydraTransportFactory.class), null);
        Answer<Void> stored = new Answer<>();
        // The update replaces the stored list: the loaded names must be exactly these two, in this
        // order.
        UnifiedSdk.update(Arrays.asList(HydraTransportConfig.create(), extra), stored);
        stored.get();
        // UI mode: the callback ran on the main thread
        assertSame(Looper.getMainLooper().getThread(), stored.thread);
        assertEquals(Arrays.asList(HydraTransportConfig.create().getName(), "extra-transport"), transportNames());

        // Switches the callback mode for the calls that follow, so the next update answers off the
        // main thread.
        UnifiedSdk.update(UnifiedSdkConfig.CallbackMode.BACKGROUND);
        Answer<Void> background = new Answer<>();
        UnifiedSdk.update(Collections.singletonList(HydraTransportConfig.create()), background);
        background.await();
        assertNotEquals(Looper.getMainLooper().getThread(), background.thread);
        UnifiedSdk.update(UnifiedSdkConfig.CallbackMode.UI);

        // The backend URLs are stored in the given order, including the unreachable first one.
        UnifiedSdk.update(Arrays.asList("http://127.0.0.1:9", Host.backend.getUrl()));
        assertEquals(Arrays.asList("http://127.0.0.1:9", Host.backend.getUrl()), result(source.loadBackendUrls()));

        List<Object> events = Collections.synchronizedList(new ArrayList<>());
        // Collects every event posted on the bus. The list is synchronized because events may
        // arrive from other threads.
        EventBus.BusSubscription subscription = UnifiedSdkGlobal.getInstance().eventBus.register(events::add);
        UnifiedSdk.update(SdkNotificationConfig.newBuilder().title("Setup title").channelId("setup").build());
        // Waits for the notification update to be announced before unsubscribing and reading the
        // stored notification back.
        Answer.until(() -> hasNotificationUpdate(events));
        subscription.cancel();
        assertEquals("Setup title", result(source.loadNotification()).getTitle());
    }

    private static boolean hasNotificationUpdate(List<Object> events) {
        // Iterating a synchronized list needs its lock, otherwise a concurrent add could break the
        // loop.
        synchronized (events) {
            for (Object event : events) {
                if (event instanceof NotificationUpdateEvent) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void registerTransportAddsANewNameOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String hydra = HydraTransportConfig.create().getName();
        TransportConfig added = new TransportConfig("registered-transport",
                DelegateConfig.create(HydraTransportFactory.class), null);
        // Registering the same transport twice, and the Hydra name again, still leaves each name
        // only once, in first-registration order.
        SdkInitProvider.registerTransport(context, added);
        SdkInitProvider.registerTransport(context, added);
        SdkInitProvider.registerTransport(context, HydraTransportConfig.create());
        assertEquals(Arrays.asList(hydra, "registered-transport"), transportNames());
    }
}
