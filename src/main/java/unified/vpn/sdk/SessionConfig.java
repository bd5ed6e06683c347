/*
 * Built once through the Builder, and serialized by Gson under the keys virtual_location,
 * transport, app_policy, extras and reason. Every field stays as built except reason, which
 * updateReason can replace on a config that is already in use.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * What a VPN start asks for: the location ("" for the optimal one), the transport by name ("" for
 * the first configured one), the apps covered, the start reason and free extras.
 */
public class SessionConfig {

    @NonNull
    @SerializedName("virtual_location")
    private final String location;
    @NonNull
    @SerializedName("transport")
    private final String transport;
    @NonNull
    @SerializedName("app_policy")
    private final AppPolicy appPolicy;
    @NonNull
    @SerializedName("extras")
    private final Map<String, String> extras;
    @NonNull
    @TrackingConstants.GprReason
    @SerializedName("reason")
    private String reason;

    private SessionConfig(@NonNull Builder builder) {
        this.location = builder.location;
        this.transport = builder.transport;
        this.appPolicy = builder.appPolicy;
        // The map is copied, so extras added to the builder after build do not reach this config.
        this.extras = new HashMap<>(builder.extras);
        this.reason = builder.reason;
    }

    /**
     * A config with every builder default: empty location and transport, AppPolicy.forAll(),
     * reason M_OTHER and no extras.
     */
    @NonNull
    public static SessionConfig empty() {
        return new Builder().build();
    }

    @NonNull
    public String getLocation() {
        return location;
    }

    @NonNull
    public String getTransport() {
        return transport;
    }

    @NonNull
    public AppPolicy getAppPolicy() {
        return appPolicy;
    }

    /**
     * Returns the config's own map, not a copy.
     */
    @NonNull
    public Map<String, String> getExtras() {
        return extras;
    }

    @NonNull
    public String getReason() {
        return reason;
    }

    public void updateReason(@NonNull @TrackingConstants.GprReason String reason) {
        this.reason = reason;
    }

    @NonNull
    @Override
    public String toString() {
        return "SessionConfig{location='" + location + "', transport='" + transport
                + "', appPolicy=" + appPolicy + ", reason='" + reason + "', extras=" + extras + '}';
    }

    public static class Builder {
        @NonNull
        private String location = "";
        @NonNull
        private String transport = "";
        @NonNull
        private AppPolicy appPolicy = AppPolicy.forAll();
        @NonNull
        private final Map<String, String> extras = new HashMap<>();
        @NonNull
        private String reason = TrackingConstants.GprReasons.M_OTHER;

        @NonNull
        public Builder withVirtualLocation(@NonNull String location) {
            this.location = location;
            return this;
        }

        @NonNull
        public Builder withTransport(@NonNull String transport) {
            this.transport = transport;
            return this;
        }

        @NonNull
        public Builder withPolicy(@NonNull AppPolicy appPolicy) {
            this.appPolicy = appPolicy;
            return this;
        }

        @NonNull
        public Builder withReason(@NonNull @TrackingConstants.GprReason String reason) {
            this.reason = reason;
            return this;
        }

        /**
         * Adding a key again replaces its earlier value.
         */
        @NonNull
        public Builder addExtra(@NonNull String key, @NonNull String value) {
            this.extras.put(key, value);
            return this;
        }

        @NonNull
        public SessionConfig build() {
            return new SessionConfig(this);
        }
    }
}
