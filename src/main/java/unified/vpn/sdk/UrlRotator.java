package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Picks the backend URL for the next request and learns from each request's outcome.
 */
public interface UrlRotator {
    /** The URL to use now; null when no URL is known. */
    @Nullable
    String provide();

    /**
     * Reports each request's outcome so the rotator can keep a URL or move on from it.
     */
    void success(@NonNull String url);

    void failure(@NonNull String url, @NonNull Throwable error);

    int size();
}
