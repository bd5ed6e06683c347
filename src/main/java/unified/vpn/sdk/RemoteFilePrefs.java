/*
 * Keeps the state of one downloaded remote file for one carrier in key-value storage. The state is
 * a hash, a path, a URL, a timestamp and the last error. Keys are a fixed prefix plus fileKey and
 * carrier, so one storage can hold many file/carrier pairs side by side. storeFile records a
 * success, clears any earlier error and may post a RemoteFileUpdatedEvent. storeError records a
 * failure, and reset removes all five entries.
 */
package unified.vpn.sdk;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

class RemoteFilePrefs {
    @NonNull
    private final KeyValueStorage keyValueStorage;
    @NonNull
    private final String carrier;
    @NonNull
    private final String fileKey;
    /**
     * Only storeFile uses this; when null, no event is posted.
     */
    @Nullable
    private final EventBus eventBus;

    public RemoteFilePrefs(@NonNull KeyValueStorage keyValueStorage,
                           @NonNull String carrier,
                           @NonNull String fileKey,
                           @Nullable EventBus eventBus) {
        this.keyValueStorage = keyValueStorage;
        this.carrier = carrier;
        this.fileKey = fileKey;
        this.eventBus = eventBus;
    }

    /**
     * Objects built this way never post update events.
     */
    public RemoteFilePrefs(@NonNull KeyValueStorage keyValueStorage,
                           @NonNull String carrier,
                           @NonNull String fileKey) {
        this(keyValueStorage, carrier, fileKey, null);
    }

    @NonNull
    public String fileUrl() {
        // Getters return the empty string when no value has been stored yet.
        return keyValueStorage.getString(fileUrlKey(), "");
    }

    @NonNull
    public String fileHash() {
        return keyValueStorage.getString(fileHashKey(), "");
    }

    @NonNull
    public String filePath() {
        return keyValueStorage.getString(filePathKey(), "");
    }

    @NonNull
    public String fileHashKey() {
        // For example, fileKey "cnl" and carrier "abc" give "pref:remote:file:hash:cnl:abc".
        return "pref:remote:file:hash:" + fileKey + ":" + carrier;
    }

    @NonNull
    public String fileUrlKey() {
        return "pref:remote:file:url:" + fileKey + ":" + carrier;
    }

    @NonNull
    public String fileTsKey() {
        return "pref:remote:file:ts:" + fileKey + ":" + carrier;
    }

    @NonNull
    public String fileLastErrorKey() {
        return "pref:remote:file:error:" + fileKey + ":" + carrier;
    }

    /**
     * Returns the value the files object holds under this file key; storeFile saves it as the
     * hash, so it can be compared with fileHash.
     */
    @NonNull
    public String fileValue(@NonNull RemoteConfigLoader.FilesObject filesObject) {
        return filesObject.getValueForKey(fileKey);
    }

    @NonNull
    public String filePathKey() {
        return "pref:remote:file:path:" + fileKey + ":" + carrier;
    }

    @NonNull
    public String getCarrier() {
        return carrier;
    }

    @NonNull
    public String getFileKey() {
        return fileKey;
    }

    /**
     * Checks only that a path was recorded, not that the file still exists on disk.
     */
    public boolean hasFile() {
        return !TextUtils.isEmpty(keyValueStorage.getString(filePathKey(), ""));
    }

    /**
     * Removes every entry this class writes, so later getters return empty strings and hasFile
     * returns false.
     */
    public void reset() {
        keyValueStorage.edit()
                .remove(fileHashKey())
                .remove(fileLastErrorKey())
                .remove(filePathKey())
                .remove(fileUrlKey())
                .remove(fileTsKey())
                .apply();
    }

    /**
     * Updates only the error and URL entries, so a hash and path saved by an earlier success stay
     * in place.
     */
    public void storeError(@NonNull String url, @NonNull Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // The full stack trace text is what gets stored as the last error.
        throwable.printStackTrace(printWriter);
        keyValueStorage.edit()
                .putString(fileLastErrorKey(), stringWriter.toString())
                .putString(fileUrlKey(), url)
                .commit();
    }

    public void storeFile(@NonNull String url,
                          @NonNull File file,
                          @NonNull RemoteConfigLoader.FilesObject filesObject) {
        // The timestamp is wall-clock milliseconds taken at store time, and removing the error
        // marks the latest attempt as a success.
        keyValueStorage.edit()
                .putString(fileHashKey(), fileValue(filesObject))
                .putString(filePathKey(), file.getAbsolutePath())
                .putString(fileUrlKey(), url)
                .putLong(fileTsKey(), System.currentTimeMillis())
                .remove(fileLastErrorKey())
                .apply();
        // Read into a local once, so the same reference is both checked and used.
        EventBus eb = eventBus;
        if (eb != null) {
            eb.post(new RemoteFileUpdatedEvent(fileKey, carrier));
        }
    }
}
