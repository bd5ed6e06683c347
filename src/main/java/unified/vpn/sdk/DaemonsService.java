package unified.vpn.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import inflate.Inflator;

/**
 * The daemon service: message 256 tracks an event through {@link EventsTracker} (answered through
 * the callback, then uploaded), message 512 shows the notification it carries as the VPN's
 * notification.
 */
public class DaemonsService extends Service {
    static final int MESSAGE_TRACK = 256;
    static final int MESSAGE_NOTIFICATION = 512;

    @NonNull
    private static final Logger LOGGER = Logger.create("DaemonsService");

    /**
     * Runs the trackers' set-up, the tracking and the upload requests in order, so no event comes
     * before the trackers and an upload starts only after the event before it is stored.
     */
    @NonNull
    private final ExecutorService trackExecutor = Executors.newSingleThreadExecutor();
    @Nullable
    private EventsTracker eventsTracker;

    @NonNull
    private final IDaemonsService.Stub binder = new IDaemonsService.Stub() {
        @Override
        public void sendMessage(int what, @NonNull Bundle bundle, @NonNull DaemonCallback callback) throws RemoteException {
            handleMessage(what, bundle, callback);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Gson gson = new Gson();
        // The config is read here, so EventsTracker queues filling its trackers before any event.
        TrackerConfigReader configReader = new TrackerConfigReader(
                this, gson, new ResourceReader(this), Inflator.INSTANCE, new DirectExecutor());
        eventsTracker = new EventsTracker(this, configReader, new EventsStorage(this, gson),
                trackExecutor, Executors.newSingleThreadExecutor());
    }

    @Nullable
    @Override
    public IBinder onBind(@NonNull Intent intent) {
        return binder;
    }

    private void handleMessage(int what, @NonNull Bundle bundle, @NonNull DaemonCallback callback) throws RemoteException {
        bundle.setClassLoader(getClassLoader());
        switch (what) {
            case MESSAGE_TRACK:
                track(bundle, callback);
                break;
            case MESSAGE_NOTIFICATION:
                showNotification(bundle.getParcelable("arg:notification"));
                callback.onComplete(new Bundle());
                break;
            default:
                LOGGER.warning("Unknown message %d", what);
        }
    }

    private void track(@NonNull Bundle bundle, @NonNull DaemonCallback callback) {
        String eventName = bundle.getString("arg:event:name");
        String trackerName = bundle.getString("arg:event:transport");
        Bundle props = bundle.getBundle("arg:event:props");
        EventsTracker tracker = eventsTracker;
        if (tracker == null || eventName == null || trackerName == null) {
            LOGGER.warning("Skip track event %s for tracker %s", eventName, trackerName);
            return;
        }
        tracker.track(trackerName, props != null ? props : new Bundle(), eventName, callback);
        trackExecutor.execute(tracker::performUpload);
    }

    private void showNotification(@Nullable Notification notification) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // The VPN service shows its foreground notification under the same id, so this replaces it.
        if (notification != null) {
            manager.notify(UnifiedSDKNotificationService.NOTIFICATION_ID_STATE, notification);
        } else {
            manager.cancel(UnifiedSDKNotificationService.NOTIFICATION_ID_STATE);
        }
    }
}
