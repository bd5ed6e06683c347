/*
 * Checks the app's start-up with Robolectric and the DeviceRunner harness. The first test inspects
 * the state left by the application's own onCreate: Crashlytics collection, the notification
 * channel, the SDK singleton, its transports and notification config, and the log level. The other
 * tests undo parts of that state and then call onCreate or configureSdk again to see which steps
 * run. tearDown restores the carrier id and the process name, which these tests change.
 */
package com.ralvano.freevpnproxyserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.TimeUnit;

import bolts.Task;
import harness.DeviceRunner;
import harness.Host;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import unified.vpn.sdk.DepsLocator;
import unified.vpn.sdk.HydraTransport;
import unified.vpn.sdk.Logger;
import unified.vpn.sdk.SdkNotificationConfig;
import unified.vpn.sdk.TransportConfig;
import unified.vpn.sdk.UnifiedSdk;
import unified.vpn.sdk.UnifiedSdkConfigSource;

/** MainApp.onCreate sets up Firebase, the notification channel and the SDK. */
@RunWith(DeviceRunner.class)
public class AppStartTest {
    private MainApp app;
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        // The harness is started before each test, before the application is read.
        Host.start();
        app = (MainApp) RuntimeEnvironment.getApplication();
        manager = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        // Put back the default carrier id and main process name so later tests see an ordinary
        // start.
        MainApp.carrierId = "YOUR_CARRIER_ID";
        ShadowApplication.setProcessName(app.getPackageName());
    }

    @Test
    public void startSetsUpFirebaseChannelAndSdk() throws Exception {
        // onCreate has already run once when Robolectric created the application, so this checks
        // that run's results.
        assertSame(app, MainApp.instance);
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());

        NotificationChannel channel = manager.getNotificationChannel(app.getPackageName());
        assertNotNull(channel);
        assertEquals("Free VPN Proxy Server", channel.getName().toString());
        assertEquals("Free VPN Proxy Server is connected to VPN", channel.getDescription());

        assertSame(app.sdk, UnifiedSdk.getInstance());
        UnifiedSdkConfigSource source = DepsLocator.instance().provide(UnifiedSdkConfigSource.class);
        // loadTransports is a Kotlin suspend function, so runBlocking supplies the continuation
        // and waits for the list.
        List<? extends TransportConfig> transports = BuildersKt.<List<? extends TransportConfig>>runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> source.loadTransports(continuation));
        assertEquals(1, transports.size());
        assertEquals(HydraTransport.TRANSPORT_ID, transports.get(0).getName());

        Task<SdkNotificationConfig> notification = source.loadNotification();
        // The notification config comes from a bolts Task; waiting at most five seconds keeps a
        // hang from blocking the test.
        assertTrue(notification.waitForCompletion(5, TimeUnit.SECONDS));
        assertEquals("Free VPN Proxy Server", notification.getResult().getTitle());
        assertEquals(app.getPackageName(), notification.getResult().getChannelId());

        // Logging level ERROR: an SDK warning is dropped, an error is written.
        ShadowLog.clear();
        // With the level at ERROR, only the second call should reach the log, which gives one
        // entry of type ERROR.
        Logger.create("AppStartProbe").warning("dropped");
        Logger.create("AppStartProbe").error("kept");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppStartProbe");
        assertEquals(1, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
    }

    @Test
    public void serviceProcessSkipsFirebaseButConfiguresSdk() {
        // Collection is turned off and the channel deleted first, so the second onCreate shows
        // which of them it redoes in the service process.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
        manager.deleteNotificationChannel(app.getPackageName());
        ShadowApplication.setProcessName(app.getPackageName() + ":vpn");

        app.onCreate();

        // Still disabled, so Firebase setup was skipped in the ":vpn" process, yet the channel
        // came back.
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        assertNotNull(manager.getNotificationChannel(app.getPackageName()));
    }

    @Test
    public void emptyCarrierIdSkipsSetup() {
        manager.deleteNotificationChannel(app.getPackageName());
        // With an empty carrier id, configureSdk must return before creating the channel.
        MainApp.carrierId = "";

        app.configureSdk();

        assertNull(manager.getNotificationChannel(app.getPackageName()));
    }
}
