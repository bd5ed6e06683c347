/*
 * Location labels filled only by Gson from the keys city, country and subdivision. Each getter
 * maps a missing value to "".
 */
package unified.vpn.sdk;

import com.google.gson.annotations.SerializedName;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LocationLabel {

    @SerializedName("city")
    @Nullable
    private String city;

    @SerializedName("country")
    @Nullable
    private String country;

    @SerializedName("subdivision")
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
