// Stand-in for Firebase Cloud Messaging's message (a Google service that is not rebuilt): the delivered
// message's bundle, its data entries and its notification part ("gcm.notification.title" / ".body").
package messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class PushMessage {
    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    public final Bundle bundle;

    public PushMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The data entries: every string extra but the sender and the notification and google keys. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.equals("from") && !key.startsWith("google.")
                    && !key.startsWith("gcm.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** The notification part, or null when the message has none. */
    public Notification getNotification() {
        String title = bundle.getString(NOTIFICATION_PREFIX + "title");
        String body = bundle.getString(NOTIFICATION_PREFIX + "body");
        if (title == null && body == null) {
            return null;
        }
        return new Notification(title, body);
    }

    public static class Notification {
        public final String title;
        public final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }
    }
}
