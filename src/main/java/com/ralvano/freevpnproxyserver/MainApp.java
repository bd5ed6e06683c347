/*
 * Holds process-wide state in static fields and sets up the app's services when a process starts.
 * onCreate publishes the instance, turns on Firebase analytics and crash collection only in the
 * main process, and then calls configureSdk in every process. configureSdk registers a
 * notification channel, the Hydra transport, the SDK client and its notification settings for the
 * current carrierId. The cache methods store what the splash screen loads so that other screens
 * can read it later.
 */
package com.ralvano.freevpnproxyserver;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.util.Log;

import com.ralvano.freevpnproxyserver.model.LocationData;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import unified.vpn.sdk.ClientInfo;
import unified.vpn.sdk.CompletableCallback;
import unified.vpn.sdk.HydraTransportConfig;
import unified.vpn.sdk.SdkNotificationConfig;
import unified.vpn.sdk.TransportConfig;
import unified.vpn.sdk.UnifiedSdk;
import unified.vpn.sdk.UnifiedSdkConfig;

public class MainApp extends Application {

    private static final String TAG = "MainApp";
    /**
     * Set first thing in onCreate; null until then, so code that runs before Application.onCreate
     * cannot use it.
     */
    public static MainApp instance;

    public static long connectTime = 0;

    public static LocationData location = null;
    public static LocationData selectedLocation = null;
    public static long lastUpdateTime = 0;

    public static LocationData disconnectedLocation = null;
    /**
     * Becomes true only through cacheDisconnectedLocation and is not reset by the code here.
     */
    public static boolean disconnectedCached = false;

    public static boolean initialized = false;

    /**
     * Raw list stored by reference. cacheServers sets serversCached to true even when null is
     * passed; in that case the log shows 0 servers.
     */
    public static List servers = null;
    public static boolean serversCached = false;
    public UnifiedSdk sdk;
    /**
     * configureSdk does nothing while this is null or empty. SplashActivity assigns it again
     * before it calls configureSdk.
     */
    public static String carrierId = "YOUR_CARRIER_ID";

    public static void cacheServers(List servers) {
        MainApp.servers = servers;
        MainApp.serversCached = true;
        Log.d(TAG, "Cached " + (servers != null ? servers.size() : 0) + " servers");
    }

    public static void cacheLocation(LocationData location) {
        // The argument must not be null, since its toString is called for the log. Unlike the
        // other caches, this one sets no flag.
        MainApp.location = location;
        Log.d(TAG, "Location data cached: " + location.toString());
    }

    public static void cacheDisconnectedLocation(LocationData location) {
        MainApp.disconnectedLocation = location;
        MainApp.disconnectedCached = true;
        Log.d(TAG, "Disconnected location cached: " + location.toString());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Detect if we are in a background service process
        boolean isServiceProcess = isServiceProcess();

        // Processes whose name is not the package name skip Firebase but still configure the SDK
        // below.
        if (!isServiceProcess) {
            // Initialize Firebase ONLY in the main process
            FirebaseAnalytics.getInstance(this);

            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCrashlyticsCollectionEnabled(true);

            Log.d(TAG, "Firebase initialized");
        }

        configureSdk();

    }

    /**
     * The main process is named after the package, so any other name (for example "pkg:remote")
     * counts as a service process. From API 28 the name comes from Application.getProcessName;
     * older versions read /proc/<pid>/cmdline. A read error returns false, which leads onCreate to
     * initialize Firebase.
     */
    private boolean isServiceProcess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return !getPackageName().equals(Application.getProcessName());
        }
        try {
            File file = new File("/proc/" + android.os.Process.myPid() + "/cmdline");
            FileInputStream stream = new FileInputStream(file);
            byte[] buffer = new byte[256];
            int read = stream.read(buffer);
            stream.close();
            if (read > 0) {
                // The process name ends at the first NUL byte
                int length;
                // cmdline holds NUL-separated arguments. If the 10 bytes "com.x:vpn\0" are read,
                // length stops at 9 and the name is "com.x:vpn".
                for (length = 0; length < read && buffer[length] != 0; length++) {}
                return !getPackageName().equals(new String(buffer, 0, length));
            }
            // An empty read is treated as the main process.
            return false;
        } catch (Exception e) {
            Log.w(TAG, "Could not determine process name: " + e.getMessage());
            return false;
        }
    }


    /**
     * Runs from onCreate and again from SplashActivity, so every step must tolerate being
     * repeated. Creating a channel whose id already exists only updates its name and description.
     */
    public void configureSdk() {
        if (carrierId == null || carrierId.isEmpty()) {
            return;
        }

        // Create the notification channel specifically for this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getResources().getString(R.string.app_name);
            // The two strings are joined with no separator.
            String description = getResources().getString(R.string.app_name) + getString(R.string.connected_to_vpn);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel id is the package name, not the app name; the SDK notification config
            // below uses the same id, so the two must stay in step.
            NotificationChannel mChannel = new NotificationChannel(getPackageName(), name, importance);
            mChannel.setDescription(description);
            final NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(mChannel);
        }
        ClientInfo clientInfo = ClientInfo.newBuilder()
                .addUrl("https://vpn-backend.example")
                .carrierId(carrierId)
                .build();

        List<TransportConfig> transportConfig = new ArrayList<>();
        transportConfig.add(HydraTransportConfig.create());
        // update default transport config
        UnifiedSdk.update(transportConfig, CompletableCallback.EMPTY);

        // Creates the client with the carrier id and backend URL; later callers use the
        // no-argument UnifiedSdk.getInstance().
        sdk = UnifiedSdk.getInstance(
                clientInfo,
                UnifiedSdkConfig.newBuilder().build()
        );
        UnifiedSdk.update(
                SdkNotificationConfig.newBuilder()
                        .title(getResources().getString(R.string.app_name))
                        .channelId(getPackageName())
                        .build()
        );
        UnifiedSdk.setLoggingLevel(Log.ERROR);
    }
}
