/*
 * Drives MainActivity with Robolectric against the harness host. It covers the location line, the
 * server list, connecting to a chosen or optimal server, reopening the screen while connected,
 * disconnecting, and a failing location lookup. Each test starts logged out. until polls a
 * condition, so asynchronous SDK and network work can finish before the asserts. tearDown
 * disconnects through the button when needed, destroys the activity and logs out again, so no VPN
 * session or login leaks into the next test.
 */
package com.ralvano.freevpnproxyserver;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unified.vpn.sdk.Answer.until;
import static unified.vpn.sdk.VpnTestSupport.logout;
import static unified.vpn.sdk.VpnTestSupport.status;

import com.ralvano.freevpnproxyserver.activities.MainActivity;
import com.ralvano.freevpnproxyserver.model.LocationData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

import harness.DeviceRunner;
import harness.Host;
import location.LocationFetcher;
import unified.vpn.sdk.Answer;
import unified.vpn.sdk.UnifiedSdk;
import unified.vpn.sdk.VpnException;
import unified.vpn.sdk.VpnState;

/** The main screen shows the location and server list, connects and disconnects. */
@RunWith(DeviceRunner.class)
public class MainActivityTest {
    /**
     * A fixed cached location, so the start-up text can be predicted without a lookup.
     */
    private static final LocationData TOKYO = new LocationData("198.51.100.9", "Japan", "Tokyo");
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Logging out first means the list fetch has to log in anonymously.
        logout();
    }

    @After
    public void tearDown() {
        // The button toggles connect and disconnect, so one click from any non-idle state stops
        // the VPN; waiting for IDLE keeps the next test from starting mid-stop.
        if (controller != null && controller.get().state != VpnState.IDLE) {
            controller.get().connectButton.performClick();
            until(() -> controller.get().state == VpnState.IDLE);
        }
        if (controller != null) {
            controller.destroy();
        }
        logout();
    }

    @Test
    public void showsListConnectsToChosenServerAndDisconnects() {
        // A cached location is shown immediately when the screen opens.
        MainApp.cacheLocation(TOKYO);
        MainActivity main = start();
        assertEquals("Your location: Tokyo, Japan (198.51.100.9)", main.locationText.getText().toString());
        assertEquals("VPN: IDLE", main.stateText.getText().toString());
        assertEquals("Connect", main.connectButton.getText().toString());

        // No list cached: it logs in anonymously and loads it.
        until(() -> main.adapter.getCount() == 3);
        assertTrue(UnifiedSdk.getInstance().getBackend().isLoggedIn());
        assertTrue(MainApp.serversCached);
        assertEquals("US (United States)", main.adapter.getItem(0).toString());
        assertEquals("DE (Germany)", main.adapter.getItem(1).toString());

        // Row 1 is Germany, so the session should ask for location "de".
        main.serverList.setItemChecked(1, true);
        main.connectButton.performClick();
        // Both conditions are awaited, because the state turns CONNECTED before the selected
        // location is recorded.
        until(() -> main.state == VpnState.CONNECTED && MainApp.selectedLocation != null);
        assertEquals("VPN: CONNECTED", main.stateText.getText().toString());
        assertEquals("Disconnect", main.connectButton.getText().toString());
        assertTrue(MainApp.connectTime > 0);
        assertTrue(MainApp.lastUpdateTime > 0);
        // While connected the place seen through the VPN is shown (the geo-IP stand-in sees loopback).
        assertEquals("Your location: Berlin, Germany (127.0.0.1)", main.locationText.getText().toString());
        assertEquals("de", status().getSessionConfig().getLocation());

        // Opening the screen again while connected keeps the connect time.
        long connectTime = MainApp.connectTime;
        // The clock moves one second first, so a reset connect time would differ from the saved
        // one.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> again.get().state == VpnState.CONNECTED);
        assertEquals("Disconnect", again.get().connectButton.getText().toString());
        assertEquals(connectTime, MainApp.connectTime);
        again.destroy();

        // Points the lookup at an address the host maps to New York, so the disconnected screen
        // shows a fresh location.
        LocationFetcher.serviceUrl = Host.geoIp.url() + "203.0.113.7";
        main.connectButton.performClick();
        // disconnectedCached is awaited as well as IDLE, so the new location has been fetched and
        // cached before the text is read.
        until(() -> main.state == VpnState.IDLE && MainApp.disconnectedCached);
        assertEquals("VPN: IDLE", main.stateText.getText().toString());
        assertEquals(0, MainApp.connectTime);
        assertEquals("Your location: New York, United States (203.0.113.7)", main.locationText.getText().toString());
        // The cached start-up location is unchanged by the disconnect lookup.
        assertEquals(TOKYO, MainApp.location);
    }

    @Test
    public void connectsToOptimalWhenNoneChosen() {
        MainActivity main = start();
        until(() -> main.adapter.getCount() == 3);
        // With no row checked, the connect click should request the optimal country.
        main.connectButton.performClick();
        until(() -> main.state == VpnState.CONNECTED);
        assertEquals(UnifiedSdk.COUNTRY_OPTIMAL, status().getSessionConfig().getLocation());
    }

    @Test
    public void emptyListAndFailedLocationShowTheScreenWithoutThem() {
        // An empty cached list is used as it is, leaving the adapter empty.
        MainApp.cacheServers(Collections.emptyList());
        MainActivity main = start();
        // Draining the main looper lets the failed location lookup finish and set its text.
        shadowOf(getMainLooper()).idle();

        assertEquals("Location unknown", main.locationText.getText().toString());
        assertEquals("VPN: IDLE", main.stateText.getText().toString());
        assertEquals(0, main.adapter.getCount());
        // The cached (empty) list is used as is: no login, no fetch.
        assertFalse(UnifiedSdk.getInstance().getBackend().isLoggedIn());

        // The location lookup fails as a VpnException: a dead address, an empty one, one the service does not know.
        String[] urls = {"http://127.0.0.1:1/json/", "", Host.geoIp.url() + "198.51.100.1"};
        VpnException[] errors = new VpnException[urls.length];
        for (int k = 0; k < urls.length; k++) {
            LocationFetcher.serviceUrl = urls[k];
            Answer<LocationData> answer = new Answer<>();
            // fetch reports into the Answer; failure() takes the resulting exception for each URL
            // in turn.
            new LocationFetcher(5).fetch(answer);
            errors[k] = answer.failure();
        }
        // Only the last error's message is checked; the message is also the assertion text, so a
        // failure shows it.
        assertTrue(errors[2].getMessage(), errors[2].getMessage().contains("unknown address"));
        // No location was cached in this test, and the failed lookups cache none.
        assertNull(MainApp.location);
    }

    /**
     * The controller is kept in the field so tearDown can disconnect and destroy it.
     */
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }
}
