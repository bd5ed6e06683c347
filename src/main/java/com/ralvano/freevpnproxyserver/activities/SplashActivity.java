package com.ralvano.freevpnproxyserver.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.ralvano.freevpnproxyserver.MainApp;
import com.ralvano.freevpnproxyserver.R;
import com.ralvano.freevpnproxyserver.model.LocationData;

import location.LocationFetcher;

import unified.vpn.sdk.AvailableLocations;
import unified.vpn.sdk.Callback;
import unified.vpn.sdk.ConnectionType;
import unified.vpn.sdk.UnifiedSdk;
import unified.vpn.sdk.VpnException;

/**
 * SplashActivity - Initialize VPN with Hydra SDK
 */
@SuppressLint("CustomSplashScreen")
public class SplashActivity extends AppCompatActivity {

    /**
     * Splash state is public because the static loadServers and scheduleRetry reach it through the
     * activity reference.
     */
    private static final String TAG = "SplashActivity";

    public RelativeLayout rl;
    public View splash_cashe;
    public TextView txt;

    public int barStep = 0;
    public boolean serversLoaded = false;
    public int retryCount = 0;
    public boolean locationLoaded = false;
    public boolean navigated = false;
    public final Handler handler = new Handler();

    /**
     * Static, so callbacks and retries reach the activity only through the parameter; a retry can
     * still fire after the activity is gone.
     */
    public static void loadServers(SplashActivity activity) {
        Log.d(TAG, "Loading servers from Hydra SDK (attempt " + (activity.retryCount + 1) + ")");
        UnifiedSdk.getInstance().getBackend().locations(ConnectionType.HYDRA_TCP, new Callback<AvailableLocations>() {
            @Override
            public void success(@NonNull AvailableLocations availableLocations) {
                MainApp.cacheServers(availableLocations.getLocations());
                activity.serversLoaded = true;
                activity.navigateWhenLoaded();
            }

            @Override
            public void failure(@NonNull VpnException ex) {
                scheduleRetry(activity);
            }
        });
    }

    public static void scheduleRetry(SplashActivity activity) {
        // The first two failures retry after 2 s; from the third on it retries every 5 s with no
        // upper limit. Retries go to the activity's handler, which navigation and onDestroy clear.
        if (++activity.retryCount < 3) {
            activity.handler.postDelayed(() -> loadServers(activity), 2000);
        } else {
            Log.w(TAG, "Max retry attempts reached, continuing to retry every 5s until success");
            activity.handler.postDelayed(() -> loadServers(activity), 5000);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        getSharedPreferences("XproVPN_pref", Context.MODE_PRIVATE).edit();
        rl = findViewById(R.id.img_g);
        splash_cashe = findViewById(R.id.splash_cashe);
        txt = findViewById(R.id.txt);

        Animation splashAnim = AnimationUtils.loadAnimation(this, R.anim.splash_anim);
        rl.startAnimation(splashAnim);

        Animation txtAnim = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.splash_anim_1);
        txt.startAnimation(txtAnim);


        // Check if user is already logged in
        checkLoginStatus();

        Log.d(TAG, "Starting location detection");
        getLocationOfDevice();
        // Self-reposting runnable that grows the splash bar one step per post until barStep
        // reaches 25.
        Handler splashHandler = new Handler();
        splashHandler.post(new Runnable() {

                public void run() {
                    if (barStep != 25) {
                        stepSplashBar(splashHandler, this, 1);
                    } else {
                        splashHandler.removeCallbacks(this);
                    }
                }
            }
        );

        // Setup fallback timeout - ensures navigation happens even if callbacks fail
        Log.d(TAG, "Setting up fallback navigation timeout (15000ms)");
        // Fallback after 15 s, for when the list or the location does not load; the navigated flag
        // keeps navigateToMain to one call.
        handler.postDelayed(() -> {
            if (!navigated) {
                navigateToMain();
            }
        }, 15000);
    }

    private void getLocationOfDevice() {
        new LocationFetcher(25).fetch(new Callback<LocationData>() {
            @Override
            public void success(@NonNull LocationData locationData) {
                MainApp.cacheLocation(locationData);
                locationLoaded = true;
                navigateWhenLoaded();
            }

            @Override
            public void failure(@NonNull VpnException ex) {
                locationLoaded = false;
            }
        });
    }

    private void stepSplashBar(Handler handler, Runnable runnable, int direction) {
        // Scale is taken before the step, so with direction=1 it goes 0/26 up to 24/26 before the
        // loop ends at barStep=25.
        splash_cashe.setScaleY((float) barStep / 26);
        switch (direction) {
            case 1:
                barStep++;
                break;
            case 2:
                barStep--;
                break;
        }
        handler.post(runnable);

    }

    /**
     * Check if user is already logged in
     */

    public void checkLoginStatus() {
        // Resets the carrier id and reconfigures the SDK before the backend call, because the call
        // below needs a configured SDK instance.
        MainApp.carrierId = "YOUR_CARRIER_ID";
        MainApp.instance.configureSdk();

        // Check if user is logged in
        Log.d(TAG, "Checking login status before loading servers (attempt " + (retryCount + 1) + ")");
        UnifiedSdk.getInstance().getBackend().isLoggedIn(new Callback<Boolean>() {
            @Override
            public void success(@NonNull Boolean loggedIn) {
                // Both branches behave the same; login state does not change the flow, and servers
                // are loaded either way.
                if (loggedIn) {
                    Log.i(TAG, "✓ User logged in, proceeding to load servers");
                    serversLoaded = false;
                } else {
                    Log.i(TAG, "✓ User not logged in, proceeding to load servers");
                    serversLoaded = false;
                }
                loadServers(SplashActivity.this);

            }

            @Override
            public void failure(@NonNull VpnException ex) {
                // Try loading servers anyway
                serversLoaded = false;
                loadServers(SplashActivity.this);
            }
        });
    }


    /**
     * Opens the main screen as soon as both the server list and the location have loaded, unless
     * the splash is already closing.
     */
    private void navigateWhenLoaded() {
        if (serversLoaded && locationLoaded && !isFinishing()) {
            navigateToMain();
        }
    }

    public void navigateToMain() {


        // Guard keeps a second caller from starting MainActivity twice.
        if (navigated) {
            Log.d(TAG, "Already navigated away - ignoring duplicate navigation attempt");
            return;
        }
        navigated = true;
        // Drops the pending fallback timeout and any other work posted to this handler.
        handler.removeCallbacksAndMessages(null);
        Log.d(TAG, "Proceeding to MainActivity");
        Log.d(TAG, "Servers loaded: " + serversLoaded + " (" + (MainApp.serversCached && MainApp.servers != null ? MainApp.servers.size() : 0) + " servers)");
        Log.d(TAG, "Location loaded: " + locationLoaded);
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Clean up resources
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }


}
