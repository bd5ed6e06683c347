/*
 * Builds tracker objects from a JSON config kept in app metadata. read() loads the string through
 * ResourceReader on the executor, and Gson turns it into a TrackerConfig. inflate() then creates a
 * transport and a list of info collectors for each configured entry. The result maps each entry
 * key to its TrackerData, and a config that parses to null yields an empty map.
 */
package unified.vpn.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import bolts.Task;
import inflate.DelegateConfig;
import inflate.Inflator;
import inflate.InflateException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

class TrackerConfigReader {

    @NonNull
    private static final String TRACKER_CONFIG_KEY = "com.anchorfree.sdk.tracker.config";

    @NonNull
    private final Context context;
    @NonNull
    private final Gson gson;
    @NonNull
    private final ResourceReader resourceReader;
    @NonNull
    private final Inflator inflator;
    @NonNull
    private final Executor executor;

    public TrackerConfigReader(
            @NonNull Context context,
            @NonNull Gson gson,
            @NonNull ResourceReader resourceReader,
            @NonNull Inflator inflator,
            @NonNull Executor executor) {
        this.context = context;
        this.gson = gson;
        this.resourceReader = resourceReader;
        this.inflator = inflator;
        this.executor = executor;
    }

    private TrackerConfig readConfig() throws Exception {
        // The config comes from metadata under the fixed key; any exception from the reader or
        // from Gson fails the task started in read().
        String configString = resourceReader.readMetadataConfig(TRACKER_CONFIG_KEY);
        return gson.fromJson(configString, TrackerConfig.class);
    }

    private Map<String, TrackerData> inflateConfigResult(@NonNull Task<TrackerConfig> task) throws Exception {

        // Only reached after readConfig succeeded, so getResult holds the parsed config, which may
        // still be null.
        TrackerConfig trackerConfig = task.getResult();

        if (trackerConfig != null) {
            return inflate(trackerConfig);

        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * An InflateException for any one entry aborts the whole call, so no partial map is returned;
     * entries that share a key leave only the last one in the map.
     */
    @NonNull
    public Map<String, TrackerData> inflate(@NonNull TrackerConfig trackerConfig) throws InflateException {
        HashMap<String, TrackerData> dataMap = new HashMap<>();
        for (TrackerConfigData entry : trackerConfig.getDataList()) {
            List<BaseInfoCollector> infoCollectors = new ArrayList<>();
            // The inflated object must be a TrackerTransportFactory or the cast throws; the
            // transport it creates is bound to the entry key.
            ITrackerTransport trackerTransport =
                    ((TrackerTransportFactory) inflator.inflate(entry.getTransportFactoryClz()))
                            .create(context, entry.getKey());

            for (DelegateConfig delegateConfig : entry.getInfoCollectorClz()) {
                infoCollectors.add((BaseInfoCollector) inflator.inflate(delegateConfig));
            }

            dataMap.put(entry.getKey(), new TrackerData(trackerTransport, infoCollectors));
        }

        return dataMap;
    }


    @NonNull
    public Task<Map<String, TrackerData>> read() {
        // Both reading and inflating run on the given executor, with no cancellation token; a
        // failed read is passed on as the failure of the returned task.
        return Task.call(this::readConfig, executor, null)
                .onSuccess(this::inflateConfigResult, executor, null);
    }
}
