/*
 * gotRemote reads the URL for its key from the files object through RemoteFilePrefs and takes one
 * of three paths. It forgets the recorded file when the URL is gone, does nothing when the same
 * URL is recorded and its file still exists, and otherwise downloads through RetryService and
 * records the outcome on the given executor. The prefs hold the URL, path and error between calls.
 */
package unified.vpn.sdk;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.concurrent.Executor;

import bolts.Task;

/**
 * Keeps one remote file of one carrier (as named by its RemoteFilePrefs) in step with the remote
 * config: a new URL is downloaded (up to three tries) and recorded, a removed one is forgotten.
 */
class RemoteFileHandler {
    @NonNull
    private static final Logger LOGGER = Logger.create("RemoteFileHandler");
    private static final int DOWNLOAD_ATTEMPTS = 3;

    @NonNull
    private final RemoteFilePrefs prefs;
    @NonNull
    private final FileDownloader fileDownloader;
    @NonNull
    private final RetryService retryService;
    @NonNull
    private final Executor executor;

    public RemoteFileHandler(@NonNull RemoteFilePrefs prefs,
                             @NonNull FileDownloader fileDownloader,
                             @NonNull RetryService retryService,
                             @NonNull Executor executor) {
        this.prefs = prefs;
        this.fileDownloader = fileDownloader;
        this.retryService = retryService;
        this.executor = executor;
    }

    /**
     * Completes when the file is current; a failed download is stored in the prefs, not thrown.
     */
    @NonNull
    public Task<Void> gotRemote(@NonNull RemoteConfigLoader.FilesObject filesObject,
                                @NonNull PartnerApiCredentials credentials) {
        String url = prefs.fileValue(filesObject);
        if (TextUtils.isEmpty(url)) {
            if (prefs.hasFile()) {
                LOGGER.debug("%s of %s removed from remote config", prefs.getFileKey(), prefs.getCarrier());
                deleteFile(prefs.filePath());
                prefs.reset();
            }
            return Task.forResult(null);
        }
        // A different URL, no recorded file, or a file deleted from disk each lead to a fresh
        // download.
        if (url.equals(prefs.fileHash()) && prefs.hasFile() && new File(prefs.filePath()).exists()) {
            return Task.forResult(null);
        }
        LOGGER.debug("Download %s of %s from %s", prefs.getFileKey(), prefs.getCarrier(), url);
        // Read before storeFile replaces the recorded path, so the superseded file can still be
        // deleted afterwards.
        String oldPath = prefs.filePath();
        // RetryService receives DOWNLOAD_ATTEMPTS and a predicate that accepts every error, so no
        // kind of failure stops the retries early.
        return retryService.retry(DOWNLOAD_ATTEMPTS, error -> true,
                attempt -> fileDownloader.downloadToFile(url)).continueWith(task -> {
            // continueWith runs on both outcomes and returns null, so the returned task completes
            // without error even when the download failed.
            if (task.isFaulted()) {
                LOGGER.error(task.getError(), "Download of %s failed", prefs.getFileKey());
                prefs.storeError(url, task.getError());
            } else {
                File file = task.getResult();
                prefs.storeFile(url, file, filesObject);
                // When the new download landed on the same path as before, deleting the old path
                // would remove the file just stored.
                if (!oldPath.equals(file.getAbsolutePath())) {
                    deleteFile(oldPath);
                }
            }
            return null;
        }, executor);
    }

    private static void deleteFile(@NonNull String path) {
        if (!TextUtils.isEmpty(path)) {
            new File(path).delete();
        }
    }
}
