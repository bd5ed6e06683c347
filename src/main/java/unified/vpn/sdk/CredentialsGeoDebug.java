/*
 * Holds a fixed country, region and state triple for debug geo lookup that Gson reads and writes
 * through the annotated parameter names. Values are set once in the constructor and exposed only
 * through read-only getters.
 */
package unified.vpn.sdk;

import com.google.gson.annotations.SerializedName;

import androidx.annotation.NonNull;

/**
 * Serialized under the debug_geoip_* parameter names given by SerializedName; all three values must be
 * non-null.
 */
class CredentialsGeoDebug {

    @NonNull
    @SerializedName("debug_geoip_country")
    private final String country;
    @NonNull
    @SerializedName("debug_geoip_region")
    private final String region;
    @NonNull
    @SerializedName("debug_geoip_state")
    private final String state;

    public CredentialsGeoDebug(
            @NonNull String country,
            @NonNull String region,
            @NonNull String state) {
        this.country = country;
        this.region = region;
        this.state = state;
    }

    @NonNull
    public String getCountry() {
        return country;
    }

    @NonNull
    public String getRegion() {
        return region;
    }

    @NonNull
    public String getState() {
        return state;
    }
}
