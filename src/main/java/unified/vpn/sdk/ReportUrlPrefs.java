package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * Remembers, per URL, when a request to it last failed since its last success.
 */
public class ReportUrlPrefs {
    /**
     * Every key starts with PREFIX; clear relies on that to find them.
     */
    private static final String PREFIX = "pref:url:report:";
    private static final String FAILURE = PREFIX + "failure:";

    @NonNull
    private final KeyValueStorage storage;

    public ReportUrlPrefs(@NonNull KeyValueStorage storage) {
        this.storage = storage;
    }

    /** A success drops the URL's earlier failure. */
    public void reportSuccess(@NonNull String url) {
        storage.edit().remove(FAILURE + url).apply();
    }

    public void reportFailure(@NonNull String url) {
        // The newest failure overwrites any earlier one. The time is wall-clock milliseconds.
        storage.edit().putLong(FAILURE + url, System.currentTimeMillis()).apply();
    }

    /** Time of the URL's last failure since its last success; 0 when it has none. */
    public long lastFailure(@NonNull String url) {
        return storage.getLong(FAILURE + url, 0L);
    }

    /** Forgets every URL's results. */
    public void clear() {
        KeyValueStorage.BatchEditor editor = storage.edit();
        for (String key : storage.keysForPrefix(PREFIX)) {
            editor.remove(key);
        }
        editor.apply();
    }
}
