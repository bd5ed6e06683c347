/*
 * Gson fills the fields from the backend's answer, and any number missing from the JSON stays 0.
 */
package unified.vpn.sdk;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Traffic allowance of the current user, in bytes; "UNLIMITED" as the result means no limit.
 */
public class RemainingTraffic {
    @Nullable
    @SerializedName("result")
    private String result;
    @SerializedName("traffic_start")
    private long trafficStart;
    @SerializedName("traffic_limit")
    private long trafficLimit;
    @SerializedName("traffic_used")
    private long trafficUsed;
    @SerializedName("traffic_remaining")
    private long trafficRemaining;

    /**
     * Depends only on the result string, not on the byte counts; a null or any other result counts
     * as limited.
     */
    public boolean isUnlimited() {
        return "UNLIMITED".equals(result);
    }

    public long getTrafficLimit() {
        return trafficLimit;
    }

    public long getTrafficUsed() {
        return trafficUsed;
    }

    public long getTrafficRemaining() {
        return trafficRemaining;
    }
}
