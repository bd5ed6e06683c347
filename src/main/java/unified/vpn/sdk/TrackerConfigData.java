/*
 * Holds one tracker entry as Gson reads it from the tracker config. When their keys are absent,
 * the key and the info collectors fall back to an empty string and an empty list, while the
 * transport factory spec stays null.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import inflate.DelegateConfig;

/**
 * One tracker: its key, the class spec of its transport factory and of its info collectors.
 */
class TrackerConfigData {
    @SerializedName("key")
    @NonNull
    private String key = "";

    @SerializedName("transport_factory")
    private DelegateConfig<TrackerTransportFactory> transportFactory;

    @SerializedName("info_collectors")
    @NonNull
    private List<DelegateConfig<BaseInfoCollector>> infoCollectors = new ArrayList<>();

    @NonNull
    public String getKey() {
        return key;
    }

    /**
     * Returns null when the entry has no transport_factory key, unlike the other two getters.
     */
    public DelegateConfig<TrackerTransportFactory> getTransportFactoryClz() {
        return transportFactory;
    }

    @NonNull
    public List<DelegateConfig<BaseInfoCollector>> getInfoCollectorClz() {
        return infoCollectors;
    }
}
