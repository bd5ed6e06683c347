/*
 * Sends tracking events to a remote daemon. Every track overload ends in the Bundle form, which
 * packs the event name, properties and transport name into a message and hands it to
 * RemoteDaemonService with MESSAGE_TRACK. The daemon's result Bundle is passed to the caller's
 * listener. getInstance keeps one tracker per name in a static map.
 */
package unified.vpn.sdk;

import android.os.Bundle;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class UcrTracker {

    @NonNull
    private final String name;
    @NonNull
    private final RemoteDaemonService trackerRemote;
    @NonNull
    private final Executor executor;

    @NonNull
    private final static TrackerListener EMPTY = bundle -> {
    };

    /**
     * Only read and written inside the synchronized getInstance.
     */
    @NonNull
    private static Map<String, UcrTracker> instances = new HashMap<>();

    public UcrTracker(@NonNull String name, @NonNull RemoteDaemonService trackerRemote, @NonNull Executor executor) {
        this.name = name;
        this.executor = executor;
        this.trackerRemote = trackerRemote;
    }

    /**
     * The first call for a name creates and stores the tracker; later calls with that name return
     * it and ignore the remote and executor they pass.
     */
    public static synchronized UcrTracker getInstance(
            @NonNull String trackerName,
            @NonNull RemoteDaemonService trackerRemote,
            @NonNull Executor executor) {
        UcrTracker tracker;
        if (instances.get(trackerName) != null) {
            tracker = instances.get(trackerName);
        } else {
            tracker = new UcrTracker(trackerName, trackerRemote, executor);
            instances.put(trackerName, tracker);
        }
        return tracker;
    }


    public interface TrackerListener {
        void onEventTracked(@NonNull Bundle bundle);
    }

    /**
     * Sends an empty property Bundle to the "default" transport.
     */
    public void track(@NonNull String event, @NonNull TrackerListener listener) {
        track(event, new Bundle(), listener);
    }

    public void track(@NonNull String event, @NonNull Map<String, String> props, @NonNull TrackerListener listener) {
        track(event, props, "default", listener);
    }

    /**
     * Each map entry becomes a string extra, so props {"a":"1"} arrives as a Bundle with string
     * "a" = "1".
     */
    public void track(@NonNull String event, @NonNull Map<String, String> props, @NonNull String trackerTransport,
                      @NonNull TrackerListener listener) {
        Bundle args = new Bundle();
        for (String key : props.keySet()) {
            args.putString(key, props.get(key));
        }
        track(event, args, trackerTransport, listener);
    }

    /**
     * The daemon reads the three arg:event keys; the listener runs only when the daemon calls
     * onComplete.
     */
    public void track(@NonNull String event, @NonNull Bundle props, @NonNull String trackerTransport, @NonNull TrackerListener listener) {

        Bundle messageData = new Bundle();

        messageData.putBundle("arg:event:props", props);
        messageData.putString("arg:event:name", event);
        messageData.putString("arg:event:transport", trackerTransport);

        trackerRemote.sendMessageToDaemon(DaemonsService.MESSAGE_TRACK, messageData,
                new DaemonCallback.Stub() {
                    @Override
                    public void onComplete(@NonNull Bundle result) throws RemoteException {
                        listener.onEventTracked(result);
                    }
                });
    }

    public void track(@NonNull String event, @NonNull Bundle props, @NonNull TrackerListener listener) {
        track(event, props, "default", listener);
    }
}
