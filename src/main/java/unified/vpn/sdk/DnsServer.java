/*
 * A DNS server entry that Gson fills from its name and address fields.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * A DNS server offered with the location list.
 */
public class DnsServer {
    @Nullable
    @SerializedName("name")
    private String name;
    @Nullable
    @SerializedName("address")
    private String address;

    @NonNull
    public String getAddress() {
        // An absent address reads as an empty string, never null.
        return address == null ? "" : address;
    }
}
