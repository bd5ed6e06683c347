/*
 * Drives SplashActivity in Robolectric against the local backend and geo-IP servers that
 * Host.start sets up, with setUp and tearDown logging out so each test decides for itself whether
 * a session exists. The first test logs in before creation and waits for the activity's navigated
 * flag. It then checks the progress bar, the loaded list and location, the MainActivity intent,
 * and that a later navigateToMain starts nothing more. The second test stays logged out and counts
 * "Loading servers" log lines to time the gaps between list attempts. It logs in only after the
 * third failure so that the list can finally load.
 */
package com.ralvano.freevpnproxyserver;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unified.vpn.sdk.Answer.until;
import static unified.vpn.sdk.VpnTestSupport.login;
import static unified.vpn.sdk.VpnTestSupport.logout;

import android.content.Intent;
import android.os.SystemClock;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;

import com.ralvano.freevpnproxyserver.activities.MainActivity;
import com.ralvano.freevpnproxyserver.activities.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import harness.DeviceRunner;
import harness.Host;
import location.LocationFetcher;

/** The splash screen loads the server list and the location, then opens the main screen. */
@RunWith(DeviceRunner.class)
public class SplashActivityTest {
    /**
     * Kept in a field so tearDown can destroy the activity; it stays null when a test fails before
     * building one, which the null check allows for.
     */
    private ActivityController<SplashActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Host.start clears MainApp's static servers, location and cache flags, so values left by
        // an earlier test cannot satisfy the waits below.
        Host.start();
        // Starting logged out means list loading fails until login() is called, which the retry
        // test depends on.
        logout();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        // Logging out again keeps this test's session from carrying over into the next test.
        logout();
    }

    @Test
    public void splashLoadsListAndLocationThenOpensMainScreen() {
        // Logging in before create lets the very first list attempt succeed, which is why
        // retryCount must still be 0 below.
        login();
        controller = Robolectric.buildActivity(SplashActivity.class).create();
        // SystemClock here is Robolectric's simulated clock, so this start time lets the test show
        // navigation came before 15 s of looper time had passed.
        long created = SystemClock.uptimeMillis();
        SplashActivity splash = controller.get();
        // The animations are already set right after create, before start and resume run.
        assertTrue(splash.rl.getAnimation() instanceof AlphaAnimation);
        assertTrue(splash.txt.getAnimation() instanceof TranslateAnimation);
        controller.start().resume().visible();

        // The main screen opens as soon as the list and the location have loaded, before the
        // 15 s fallback, and only once.
        until(() -> splash.navigated);
        assertTrue(SystemClock.uptimeMillis() < created + 15_000);
        // The bar ends at step 25, and its scale must be 24/26 ≈ 0.923077, within 1e-6.
        assertEquals(25, splash.barStep);
        assertEquals(24f / 26, splash.splash_cashe.getScaleY(), 1e-6);
        assertEquals(3, MainApp.servers.size());
        assertEquals(0, splash.retryCount);
        // City, country and IP come from the geo-IP server that Host started.
        assertEquals("Berlin, Germany (127.0.0.1)", MainApp.location.toString());
        // getNextStartedActivity removes the intent it returns, so the null at the end shows that
        // the extra navigateToMain call started no second activity.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Moving 15 s on lets any fallback timer fire before navigateToMain is called again by
        // hand.
        advanceClock(15_000);
        splash.navigateToMain();
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void withoutLoginListRetriesAfter2Then5SecondsAndLocationFailureIsTolerated() {
        // Appends an address to the geo-IP URL that Host set; the checks below show the splash
        // then never marks the location as loaded.
        LocationFetcher.serviceUrl = Host.geoIp.url() + "198.51.100.1";
        // Clearing the log makes attempts() count only this test's list attempts.
        ShadowLog.clear();
        controller = Robolectric.buildActivity(SplashActivity.class).create();
        long created = SystemClock.uptimeMillis();
        controller.start().resume().visible();
        SplashActivity splash = controller.get();

        until(() -> splash.retryCount == 1);
        // The first gap may be partly used up while waiting for retryCount, so it is only bounded
        // by 2000 ms rather than matched exactly.
        assertTrue(msUntilNextAttempt(1) <= 2000);
        until(() -> splash.retryCount == 2);
        assertEquals(2000, msUntilNextAttempt(2));
        until(() -> splash.retryCount == 3);
        // From the third failure on it waits 5 s.
        login();
        assertEquals(5000, msUntilNextAttempt(3));
        until(() -> MainApp.servers != null);
        // A successful fourth attempt does not raise retryCount, so it stays at 3.
        assertEquals(3, splash.retryCount);
        assertFalse(splash.locationLoaded);
        assertNull(MainApp.location);
        assertTrue(SystemClock.uptimeMillis() < created + 15_000);
        // The list has loaded but the location has not, and 15 s have not passed, so the splash
        // has not opened the main screen yet.
        assertFalse(splash.navigated);
    }

    /** Moves the looper clock 1 ms at a time until list attempt number seen + 1 starts; returns the ms taken. */
    private static long msUntilNextAttempt(int seen) {
        long ms = 0;
        // Steps 1 ms at a time so the count returned equals the delay to the millisecond; the
        // 20_000 ms check stops the loop if no new attempt ever comes.
        while (attempts() == seen) {
            assertTrue(ms < 20_000);
            advanceClock(1);
            ms++;
        }
        return ms;
    }

    private static int attempts() {
        int n = 0;
        // Attempts are counted from the activity's own log lines under the tag "SplashActivity",
        // one line per attempt.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SplashActivity")) {
            if (item.msg.startsWith("Loading servers")) {
                n++;
            }
        }
        return n;
    }

    /** Moves the main looper's clock on by ms, running what falls due. */
    private static void advanceClock(long ms) {
        // idleFor moves the simulated clock forward and runs every message that falls due in that
        // span.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
