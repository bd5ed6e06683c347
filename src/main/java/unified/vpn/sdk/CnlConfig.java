package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One CNL entry: the networks it matches (type, SSIDs, BSSIDs, Wi-Fi security) and the action
 * taken on them. Empty lists and null fields match any network.
 */
public class CnlConfig {

    public enum NetworkType {
        @SerializedName("wifi") WIFI,
        @SerializedName("mobile") MOBILE,
        @SerializedName("lan") LAN
    }

    public enum Authorization {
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
    private final NetworkType type;

    @SerializedName("ssid")
    @Nullable
    private final List<String> ssids;

    @SerializedName("bssid")
    @Nullable
    private final List<String> bssids;

    @SerializedName("authorized")
    @Nullable
    private final Authorization authorization;

    @SerializedName("action")
    @Nullable
    private final Action action;

    public CnlConfig(@Nullable NetworkType type,
                     @NonNull List<String> ssids,
                     @NonNull List<String> bssids,
                     @Nullable Authorization authorization,
                     @NonNull Action action) {
        this.type = type;
        this.ssids = ssids;
        this.bssids = bssids;
        this.authorization = authorization;
        this.action = action;
    }

    @Nullable
    public NetworkType getType() {
        return type;
    }

    @NonNull
    public List<String> getSsids() {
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

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CnlConfig)) {
            return false;
        }
        CnlConfig that = (CnlConfig) o;
        return type == that.type
                && getSsids().equals(that.getSsids())
                && getBssids().equals(that.getBssids())
                && authorization == that.authorization
                && getAction() == that.getAction();
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, getSsids(), getBssids(), authorization, getAction());
    }
}
