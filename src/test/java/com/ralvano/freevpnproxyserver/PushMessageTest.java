/*
 * Delivers Firebase messaging intents straight to MyFirebaseMessagingService and checks what it
 * shows and logs. A message with a title and body makes one notification on the vpn_notifications
 * channel. Tapping that notification opens MainActivity through a one-shot immutable
 * PendingIntent. A message with only data, or a new token, shows no notification and leaves
 * entries under the FCMService tag.
 */
package com.ralvano.freevpnproxyserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.ralvano.freevpnproxyserver.activities.MainActivity;
import com.ralvano.freevpnproxyserver.services.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

import harness.DeviceRunner;

/** A push message with a notification part is shown and opens the main screen. */
@RunWith(DeviceRunner.class)
public class PushMessageTest {
    /**
     * Both the manager and its shadow are made per test instance, so each test reads its own
     * notification list.
     */
    private final NotificationManager manager =
            RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    @Test
    public void notificationMessageIsShownAndOpensMainScreen() {
        // Extras under the gcm.notification prefix form the notification part that the service
        // turns into a visible notification.
        Intent message = message().putExtra("gcm.notification.title", "Sale")
                .putExtra("gcm.notification.body", "50% off");
        ServiceController<MyFirebaseMessagingService> service = deliver(message);

        // Exactly one notification shows that the message was shown once.
        assertEquals(1, notifications.size());
        Notification shown = notifications.getNotification(0);
        assertEquals("vpn_notifications", shown.getChannelId());
        assertNotNull(manager.getNotificationChannel("vpn_notifications"));
        assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("50% off", shown.extras.getString(Notification.EXTRA_TEXT));
        // Auto-cancel removes the notification once it is tapped.
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        ShadowPendingIntent tap = shadowOf(shown.contentIntent);
        assertTrue(tap.isActivityIntent());
        assertEquals(MainActivity.class.getName(), tap.getSavedIntent().getComponent().getClassName());
        assertTrue((tap.getSavedIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Compared with equals, so any extra or missing PendingIntent flag fails the test.
        assertEquals(PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE, tap.getFlags());
        // The service stops itself after handling the message.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // A second push with a body only replaces the first (same id) and takes the app name as title.
        deliver(message().putExtra("gcm.notification.body", "Hello"));
        // The count stays at one, so the second notification reused the first one's id and
        // replaced it.
        assertEquals(1, notifications.size());
        // Without a title extra, the app name is used as the title.
        assertEquals("Free VPN Proxy Server", notifications.getNotification(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void dataOnlyMessageShowsNothingAndNewTokenIsTaken() {
        // No gcm.notification extras, so only the data map is logged.
        deliver(message().putExtra("offer", "42"));
        assertEquals(0, notifications.size());
        assertTrue(logged("Message data payload: {offer=42}"));

        // The NEW_TOKEN action carries the token in the "token" extra; the service takes it
        // without notifying.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t-1"));
        assertEquals(0, notifications.size());
        assertTrue(logged("Token sent to server"));
    }

    private static Intent message() {
        // Every test message shares this action and sender; tests add the extras they need.
        return new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender-1");
    }

    private static ServiceController<MyFirebaseMessagingService> deliver(Intent intent) {
        // Creates the service and sends one start command with flags 0 and start id 1, as the
        // system would.
        return Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Matches whole messages logged under the FCMService tag, so a partial or changed text returns
     * false.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FCMService")) {
            if (item.msg.equals(text)) {
                return true;
            }
        }
        return false;
    }
}
