package unified.vpn.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import bolts.Task;

/**
 * Rotators over the backend URLs saved with UnifiedSdk.update(List), then the client's own URLs.
 */
public class DefaultUrlRotatorFactory implements UrlRotatorFactory {
    private static final Logger LOGGER = Logger.create("UrlRotator");
    @NonNull
    private final ReportUrlPrefs reportUrlPrefs;
    @NonNull
    private final UnifiedSdkConfigSource configSource;

    public DefaultUrlRotatorFactory(@NonNull ReportUrlPrefs reportUrlPrefs,
                                    @NonNull Gson gson,
                                    @NonNull RemoteConfigAccess remoteConfigAccess,
                                    @NonNull ResourceReader resourceReader,
                                    @NonNull UnifiedSdkConfigSource configSource) {
        this.reportUrlPrefs = reportUrlPrefs;
        this.configSource = configSource;
    }

    @NonNull
    @Override
    public UrlRotator create(@NonNull Context context, @NonNull ClientInfo clientInfo) {
        return new Rotator(clientInfo);
    }

    /**
     * Healthy URLs first, in their given order; then the failed ones, the longest-failed first.
     */
    private class Rotator implements UrlRotator {
        @NonNull
        private final ClientInfo client;

        Rotator(@NonNull ClientInfo client) {
            this.client = client;
        }

        @NonNull
        private List<String> urls() {
            Set<String> urls = new LinkedHashSet<>();
            try {
                Task<List<String>> saved = configSource.loadBackendUrls();
                saved.waitForCompletion();
                if (saved.getResult() != null) {
                    urls.addAll(saved.getResult());
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            urls.addAll(client.getUrls());
            return new ArrayList<>(urls);
        }

        @Nullable
        @Override
        public String provide() {
            String best = null;
            long bestFailure = Long.MAX_VALUE;
            for (String url : urls()) {
                long failure = reportUrlPrefs.lastFailure(url);
                if (failure == 0L) {
                    return url;
                }
                if (failure < bestFailure) {
                    best = url;
                    bestFailure = failure;
                }
            }
            return best;
        }

        @Override
        public void success(@NonNull String url) {
            reportUrlPrefs.reportSuccess(url);
        }

        @Override
        public void failure(@NonNull String url, @NonNull Throwable error) {
            LOGGER.warning("Backend url %s failed: %s", url, error.toString());
            reportUrlPrefs.reportFailure(url);
        }

        @Override
        public int size() {
            return urls().size();
        }
    }
}
