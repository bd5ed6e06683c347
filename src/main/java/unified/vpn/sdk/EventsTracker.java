/*
 * Stores tracked events per named tracker and uploads them through each tracker's transport. The
 * constructor loads tracker configuration asynchronously into the trackers map. track runs on
 * executor: it copies the input, lets the tracker's collectors add data, hands the result to the
 * callback and then stores it. performUpload runs on uploadExecutor, loads each tracker's stored
 * events, uploads them and deletes the ids the transport reports. A tracker name not yet present
 * in the map, including before the configuration arrives, is ignored.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

class EventsTracker {

    @NonNull
    private static final Logger LOGGER = Logger.create("UCRService");

    /**
     * Keyed by tracker name; the config merge and the upload loop both synchronize on this map.
     */
    @NonNull
    private final Map<String, TrackerData>trackers = new HashMap<>();

    @NonNull
    private final Context context;

    @NonNull
    private final EventsStorage eventsStorage;

    @NonNull
    private final Executor uploadExecutor;

    /**
     * Runs both the configuration callback and each track call.
     */
    @NonNull
    private final Executor executor;

    public EventsTracker(@NonNull Context context,
                         @NonNull TrackerConfigReader trackerConfigReader,
                         @NonNull EventsStorage eventsStorage,
                         @NonNull Executor executor,
                         @NonNull Executor uploadExecutor) {
        this.context = context;
        this.uploadExecutor = uploadExecutor;
        this.eventsStorage = eventsStorage;
        this.executor = executor;
        // A null result leaves the map empty, so every later track call is ignored.
        trackerConfigReader.read().continueWith(task -> {
            Map<String, TrackerData> data = task.getResult();
            if (data != null) {
                // Under the same lock as the upload loop that iterates trackers.
                synchronized (trackers) {
                    trackers.putAll(data);
                }
            }
            return null;
        }, executor, null);
    }

    private void performUploadAll() {
        LOGGER.verbose("performUpload");
        synchronized (trackers) {
            // The lock is held for the whole upload pass, so a configuration merge waits until all
            // trackers have uploaded.
            for (String trackerId : trackers.keySet()) {
                uploadForTracker(
                        trackerId,
                        eventsStorage.loadItems(trackerId)
                );
            }
        }
    }

    private void trackInternal(@NonNull Bundle data,
                               @NonNull String trackerName,
                               @NonNull DaemonCallback callback,
                               @NonNull String eventName) {
        try {
            // Collectors write into this copy, leaving the caller's bundle unchanged.
            final Bundle updated = new Bundle(data);
            // The tracker name selects the tracker; unknown names are silently ignored.
            final TrackerData trackerData = trackers.get(trackerName);

            if (trackerData != null) {
                for (BaseInfoCollector collector : trackerData.getCollectors()) {
                    collector.collectInfo(context, updated);
                }

                try {
                    // The callback gets the enriched bundle before it is stored; a RemoteException
                    // is only logged and the event is still stored.
                    callback.onComplete(updated);
                } catch (RemoteException e) {
                    LOGGER.warning(e);
                }

                eventsStorage.putEvent(eventName, updated, trackerName);
            }
        } catch (Throwable e) {
            // Any other failure is logged, and an event that fails before putEvent is not stored.
            LOGGER.error(e);
        }
    }

    private void uploadForTracker(@NonNull String id, @NonNull List<JsonEvent> input) {
        TrackerData trackerData = trackers.get(id);
        if (trackerData == null) {
            return;
        }
        final List<String> deleteIds = new ArrayList<>();
        LOGGER.verbose("Tracker upload: %s", id);
        // Stored events are deleted only when the transport reports success, and only the ids it
        // placed in deleteIds.
        if (trackerData.getTransport().upload(deleteIds, input)) {
            for (String eventId : deleteIds) {
                eventsStorage.delete(eventId);
            }
        }
    }

    public void performUpload() {
        // Returns at once; the upload itself runs later on uploadExecutor.
        uploadExecutor.execute(this::performUploadAll);
    }

    public void track(@NonNull final String trackerName,
                      @NonNull final Bundle input,
                      @NonNull final String eventName,
                      @NonNull final DaemonCallback daemonCallback
                      ) {
        executor.execute(() -> trackInternal(input, trackerName, daemonCallback, eventName));
    }

}
