/*
 * Describes what a client asks for when fetching connection credentials: location, optional proxy
 * location and profile, connection type, DNS choices, config version, route flag and free-form
 * extras. A nested Builder holds defaults and mutable values, then build hands itself to the
 * constructor, which copies the fields across. Gson serializes the annotated fields under their
 * hyphenated or snake-case names. Getters for the DNS and profile values turn null into an empty
 * string, so callers never see null for them.
 */
package unified.vpn.sdk;

import com.google.gson.annotations.SerializedName;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class CredentialsRequest {

    @NonNull
    @SerializedName("location")
    private final String location;
    @Nullable
    @SerializedName("location-proxy")
    private final String locationProxy;
    @NonNull
    @SerializedName("connectionType")
    private final ConnectionType connectionType;
    /**
     * Not final and has no SerializedName, so Gson uses the field name extras. The constructor
     * keeps the Builder's own map instance, so later withExtras calls on that Builder also show up
     * in requests it already built.
     */
    @NonNull
    private Map<String, String> extras;
    @Nullable
    @SerializedName("config-version")
    private final String configVersion;
    @Nullable
    @SerializedName("user-dns")
    private final String userDns;
    @Nullable
    @SerializedName("custom-dns")
    private final String customDns;
    @Nullable
    @SerializedName("location-profile")
    private final String locationProfile;
    @NonNull
    @SerializedName("hydra_routes")
    private final boolean hydraRoutes;

    /**
     * userDns, customDns and locationProfile are read through the Builder's getters and may still
     * be null here; the matching getters below fill in the empty string.
     */
    public CredentialsRequest(@NonNull Builder builder) {
        this.location = builder.location;
        locationProxy = builder.locationProxy;
        connectionType = builder.connectionType;
        extras = builder.extras;
        configVersion = builder.configVersion;
        userDns = builder.getUserDns();
        customDns = builder.getCustomDns();
        locationProfile = builder.getLocationProfile();
        hydraRoutes = builder.hydraRoutes;
    }

    /**
     * The Builder defaults this to an empty string, so it is only null if a null was passed to
     * withConfigVersion.
     */
    @NonNull
    public String getConfigVersion() {
        return configVersion;
    }

    @NonNull
    public ConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     * A null custom DNS is reported as "", so callers cannot tell an unset value from one set to
     * an empty string.
     */
    @NonNull
    public String getCustomDns() {
        return (customDns == null) ? "" : customDns;
    }

    @NonNull
    public Map<String, String> getExtras() {
        return extras;
    }

    @NonNull
    public String getLocation() {
        return location;
    }

    @NonNull
    public String getLocationProfile() {
        return (locationProfile == null) ? "" : locationProfile;
    }

    @Nullable
    public String getLocationProxy() {
        return locationProxy;
    }

    @NonNull
    public String getUserDns() {
        return (userDns == null) ? "" : userDns;
    }

    public boolean isHydraRoutes() {
        return hydraRoutes;
    }

    @Override
    public String toString() {
        return "CredentialsRequest{" +
                ", connectionType=" + connectionType +
                ", location=" + location +
                ", locationProxy=" + locationProxy +
                ", configVersion='" + configVersion + '\'' +
                ", extras=" + extras +
                ", customDns=" + customDns +
                ", userDns=" + userDns +
                ", locationProfile=" + locationProfile +
                ", hydraRoutes=" + hydraRoutes +
                '}';
    }

    /**
     * Defaults: empty location, no proxy or profile, HYDRA_TCP connection type, routes off, empty
     * config version and an empty extras map.
     */
    public static class Builder {
        @NonNull
        private String location = "";
        @Nullable
        String locationProxy = null;
        @Nullable
        String locationProfile = null;
        @NonNull
        private ConnectionType connectionType = ConnectionType.HYDRA_TCP;
        @NonNull
        private boolean hydraRoutes = false;
        @NonNull
        private String configVersion = "";
        @Nullable
        private String userDns;
        @Nullable
        private String customDns;
        @NonNull
        private Map<String, String> extras = new HashMap<>();

        @NonNull
        public CredentialsRequest build() {
            return new CredentialsRequest(this);
        }

        @Nullable
        public String getCustomDns() {
            return customDns;
        }

        @Nullable
        public String getLocationProfile() {
            return locationProfile;
        }

        @Nullable
        public String getUserDns() {
            return userDns;
        }

        @NonNull
        public Builder withConfigVersion(@NonNull String configVersion) {
            this.configVersion = configVersion;
            return this;
        }

        @NonNull
        public Builder withConnectionType(@NonNull ConnectionType connectionType) {
            this.connectionType = connectionType;
            return this;
        }

        @NonNull
        public Builder withCustomDns(@NonNull String customDns) {
            this.customDns = customDns;
            return this;
        }

        @NonNull
        public Builder withExtras(@NonNull Map<String, String> extras) {
            // Merges rather than replaces: keys already present are overwritten by the new map's
            // values, and all other entries stay.
            this.extras.putAll(extras);
            return this;
        }

        @NonNull
        public Builder withHydraRoutes(@NonNull boolean hydraRoutes) {
            this.hydraRoutes = hydraRoutes;
            return this;
        }

        /**
         * Also clears any proxy location set earlier, so calling this after the two-argument form
         * drops the proxy; order of calls matters.
         */
        @NonNull
        public Builder withLocation(@NonNull String location) {
            this.location = location;
            locationProxy = null;
            return this;
        }

        public Builder withLocationProfile(@NonNull String locationProfile) {
            this.locationProfile = locationProfile;
            return this;
        }

        /**
         * Sets both values together; passing null for the proxy has the same effect as the
         * one-argument form.
         */
        @NonNull
        public Builder withLocation(@NonNull String location, @Nullable String locationProxy) {
            this.location = location;
            this.locationProxy = locationProxy;
            return this;
        }

        @NonNull
        public Builder withUserDns(@NonNull String userDns) {
            this.userDns = userDns;
            return this;
        }
    }
}
