package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One CNL entry: the networks it matches (type, SSIDs, BSSIDs, Wi-Fi security) and the action
 * taken on them. Empty lists and null fields match any network.
 */
public class CnlConfig {

    public enum NetworkType {
        /**
         * Renaming breaks matching: CnlConfigService compares these names with
         * SdkNetworkStatus.TYPE names.
         */
        @SerializedName("wifi") WIFI,
        @SerializedName("mobile") MOBILE,
        @SerializedName("lan") LAN
    }

    public enum Authorization {
        /**
         * Compared by name with the network's security in CnlConfigService, so the names must stay
         * aligned.
         */
        @SerializedName("open") OPEN,
        @SerializedName("secure") SECURE
    }

    public enum Action {
        /** Keep the VPN on: restart it on this network. */
        @SerializedName("enable") ENABLE,
        /** Trusted network: no VPN restart on it. */
        @SerializedName("disable") DISABLE
    }

    @SerializedName("type")
    @Nullable
    private NetworkType type;

    @SerializedName("ssid")
    @Nullable
    private List<String> ssids;

    @SerializedName("bssid")
    @Nullable
    private List<String> bssids;

    @SerializedName("authorized")
    @Nullable
    private Authorization authorization;

    @SerializedName("action")
    @Nullable
    private Action action;

    @Nullable
    public NetworkType getType() {
        return type;
    }

    @NonNull
    public List<String> getSsids() {
        // A fresh list when null; adding to it does not change the config.
        return ssids == null ? new ArrayList<>() : ssids;
    }

    @NonNull
    public List<String> getBssids() {
        return bssids == null ? new ArrayList<>() : bssids;
    }

    @Nullable
    public Authorization getAuthorization() {
        return authorization;
    }

    /**
     * ENABLE when the JSON had none.
     */
    @NonNull
    public Action getAction() {
        return action == null ? Action.ENABLE : action;
    }
}
