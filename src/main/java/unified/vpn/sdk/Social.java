/*
 * Gson-mapped profile fields read from the JSON keys email and vpnhub. There are no setters, so
 * values arrive through deserialization, and a missing key leaves its field null.
 */
package unified.vpn.sdk;

import com.google.gson.annotations.SerializedName;

import androidx.annotation.Nullable;

public class Social {
    @Nullable
    @SerializedName("email")
    private String email;
    @Nullable
    @SerializedName("vpnhub")
    private String vpnhub;

    @Nullable
    public String getEmail() {
        return this.email;
    }

    @Nullable
    public String getVpnHub() {
        return this.vpnhub;
    }

    @Override
    public String toString() {
        return "Social{email='" + this.email + "', vpnhub='" + this.vpnhub + "'}";
    }
}
