/*
 * A backend response that Gson fills from the "locations", "profiles" and "dns_servers" JSON keys.
 * Each getter turns a missing or null field into an empty list, so callers never receive null.
 */
package unified.vpn.sdk;

import com.google.gson.annotations.SerializedName;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

public class AvailableLocations {

    @Nullable
    @SerializedName("locations")
    private List<Location> locations;

    @Nullable
    @SerializedName("profiles")
    private List<LocationProfile> profiles;
    @Nullable
    @SerializedName("dns_servers")
    private List<DnsServer> dnsServers;


    /**
     * DNS server list
     *
     * @return DNS servers
     */
    @NonNull
    public List<DnsServer> getDnsServers() {
        return dnsServers == null ? Collections.<DnsServer>emptyList() : dnsServers;
    }

    /**
     * Available locations for connection
     *
     * @return Location list
     */
    @NonNull
    public List<Location> getLocations() {
        // If the JSON has no "locations", this returns Collections.emptyList, which cannot be
        // modified. MainApp.cacheServers then records 0 servers. Otherwise the stored list is
        // returned as is, without a copy.
        return locations == null ? Collections.<Location>emptyList() : locations;
    }

    /**
     * Location profiles.
     *
     * @return profile list.
     */
    @NonNull
    public List<LocationProfile> getProfiles() {
        return profiles == null ? Collections.<LocationProfile>emptyList() : profiles;
    }

}
