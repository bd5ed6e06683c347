package unified.vpn.sdk;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The trackers of the meta-data tracker config, read by Gson.
 */
class TrackerConfig {
    @SerializedName("data")
    @NonNull
    private List<TrackerConfigData> data = new ArrayList<>();

    @NonNull
    public List<TrackerConfigData> getDataList() {
        return data;
    }
}
