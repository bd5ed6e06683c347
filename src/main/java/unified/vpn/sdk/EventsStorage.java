/*
 * Stores each tracked event as one JSON entry in a private preferences file, keyed by a fresh UUID
 * that also becomes the event's id. loadItems parses every entry, keeps those of the given tracker
 * and returns them by creation time. delete removes one entry by that id.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps tracked events, per tracker, in the app's preferences until a transport has uploaded them.
 */
class EventsStorage {
    @NonNull
    private static final Logger LOGGER = Logger.create("EventsStorage");
    @NonNull
    private static final String PREFS_NAME = "unified.vpn.sdk.events";

    @NonNull
    private final SharedPreferences prefs;
    @NonNull
    private final Gson gson;

    EventsStorage(@NonNull Context context, @NonNull Gson gson) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.gson = gson;
    }

    public void putEvent(@NonNull String eventName, @NonNull Bundle data, @NonNull String tracker) {
        // The same UUID is the preference key and the JsonEvent id, so delete works with the id
        // read back from loadItems.
        String id = UUID.randomUUID().toString();
        StoredEvent stored = new StoredEvent(tracker, System.currentTimeMillis(),
                new JsonEvent(id, eventName, toMap(data)));
        prefs.edit().putString(id, gson.toJson(stored)).apply();
    }

    /**
     * The tracker's events, oldest first.
     */
    @NonNull
    public List<JsonEvent> loadItems(@NonNull String tracker) {
        List<StoredEvent> found = new ArrayList<>();
        // Every entry of every tracker is parsed on each call, so the cost grows with all stored
        // events.
        for (Object value : prefs.getAll().values()) {
            try {
                StoredEvent stored = gson.fromJson(String.valueOf(value), StoredEvent.class);
                if (stored != null && stored.event != null && tracker.equals(stored.tracker)) {
                    found.add(stored);
                }
            } catch (JsonParseException e) {
                // Unparseable entries are logged and skipped but not removed, so they are met
                // again on every load.
                LOGGER.warning(e);
            }
        }
        // Events with equal times keep the order of getAll, which has no defined order.
        found.sort((a, b) -> Long.compare(a.time, b.time));
        List<JsonEvent> events = new ArrayList<>();
        for (StoredEvent stored : found) {
            events.add(stored.event);
        }
        return events;
    }

    public void delete(@NonNull String id) {
        prefs.edit().remove(id).apply();
    }

    @NonNull
    private static Map<String, Object> toMap(@NonNull Bundle bundle) {
        Map<String, Object> map = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Nested Bundles become nested maps so Gson can write them; other values go in
            // unchanged.
            map.put(key, value instanceof Bundle ? toMap((Bundle) value) : value);
        }
        return map;
    }

    /**
     * The JSON form of one stored entry; time is wall-clock milliseconds and is used only for
     * ordering.
     */
    private static class StoredEvent {
        String tracker;
        long time;
        JsonEvent event;

        StoredEvent(String tracker, long time, JsonEvent event) {
            this.tracker = tracker;
            this.time = time;
            this.event = event;
        }
    }
}
