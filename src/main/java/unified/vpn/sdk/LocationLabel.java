package unified.vpn.sdk;

import serialization.JsonName;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Each field may be absent after parsing; getters give "" instead of null.
 */
public class LocationLabel {

    @JsonName("city")
    @Nullable
    private String city;

    @JsonName("country")
    @Nullable
    private String country;

    @JsonName("subdivision")
    @Nullable
    private String subdivision;

    @NonNull
    public String getCity() {
        return city == null ? "" : city;
    }

    @NonNull
    public String getCountry() {
        return country == null ? "" : country;
    }

    @NonNull
    public String getSubdivision() {
        return subdivision == null ? "" : subdivision;
    }
}
