package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * One VPN server of a credentials answer: its address, host name and country.
 */
public class CredentialsServer {
    @Nullable
    @SerializedName("address")
    private String address;
    @Nullable
    @SerializedName("name")
    private String name;
    @Nullable
    @SerializedName("country")
    private String country;

    @NonNull
    public String getAddress() {
        return address == null ? "" : address;
    }

    @Nullable
    public String getName() {
        return name;
    }

    /** Platform-typed for Kotlin callers: null when the answer names no country. */
    public String getCountry() {
        return country;
    }
}
