/*
 * Holds a credentials answer whose JSON keys are mapped by Gson SerializedName, and each reference
 * field keeps whatever was read, null included. The String getters replace null with an empty
 * string, and getServers replaces it with an empty list. proxy, config and hydraRoutes are the
 * exceptions and come back nullable. findServerForIpName reads the server list through getServers,
 * so a missing list just yields no match.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * Server credentials the backend issues for a location; times are epoch milliseconds.
 */
public class PartnerApiCredentials {
    @Nullable
    @SerializedName("protocol")
    private final String protocol;
    @Nullable
    @SerializedName("username")
    private final String username;
    @Nullable
    @SerializedName("password")
    private final String password;
    @Nullable
    @SerializedName("cert")
    private final String cert;
    /**
     * Read from the JSON key "ip" but kept under the name ipaddr, which its getter also uses.
     */
    @Nullable
    @SerializedName("ip")
    private final String ipaddr;
    @Nullable
    @SerializedName("openvpn_cert")
    private final String openVpnCert;
    @Nullable
    @SerializedName("client_ip")
    private final String clientIp;
    /**
     * A primitive long has no null; a key missing from the JSON leaves the type's default of 0
     * when Gson fills the field.
     */
    @SerializedName("create_time")
    private final long createTime;
    @SerializedName("expire_time")
    private final long expireTime;
    @Nullable
    @SerializedName("hydra_cert")
    private final String hydraCert;
    @Nullable
    @SerializedName("user_country")
    private final String userCountry;
    @Nullable
    @SerializedName("user_country_region")
    private final String userCountryRegion;
    /**
     * Null when the answer has no servers key; getServers hides that from callers.
     */
    @Nullable
    @SerializedName("servers")
    private final List<CredentialsServer> servers;
    @Nullable
    @SerializedName("proxy")
    private final String proxy;
    @Nullable
    @SerializedName("config")
    private final String config;
    @Nullable
    @SerializedName("hydra_routes")
    private final String hydraRoutes;

    /**
     * Stores every argument as given, null included; the getters apply the empty-value defaults.
     */
    public PartnerApiCredentials(@Nullable String protocol, @Nullable String username, @Nullable String password,
                                 @Nullable String cert, @Nullable String ipaddr, @Nullable String openVpnCert,
                                 @Nullable String clientIp, long createTime, long expireTime,
                                 @Nullable String hydraCert, @Nullable String userCountry,
                                 @Nullable String userCountryRegion, @Nullable List<CredentialsServer> servers,
                                 @Nullable String proxy, @Nullable String config, @Nullable String hydraRoutes) {
        this.protocol = protocol;
        this.username = username;
        this.password = password;
        this.cert = cert;
        this.ipaddr = ipaddr;
        this.openVpnCert = openVpnCert;
        this.clientIp = clientIp;
        this.createTime = createTime;
        this.expireTime = expireTime;
        this.hydraCert = hydraCert;
        this.userCountry = userCountry;
        this.userCountryRegion = userCountryRegion;
        this.servers = servers;
        this.proxy = proxy;
        this.config = config;
        this.hydraRoutes = hydraRoutes;
    }

    @NonNull
    public String getProtocol() {
        // Null turns into the empty string, so callers test for an empty value instead of null;
        // the same holds for the other non-null String getters.
        return protocol == null ? "" : protocol;
    }

    @NonNull
    public String getUsername() {
        return username == null ? "" : username;
    }

    @NonNull
    public String getPassword() {
        return password == null ? "" : password;
    }

    @NonNull
    public String getCert() {
        return cert == null ? "" : cert;
    }

    @NonNull
    public String getIpaddr() {
        return ipaddr == null ? "" : ipaddr;
    }

    @NonNull
    public String getOpenVpnCert() {
        return openVpnCert == null ? "" : openVpnCert;
    }

    @NonNull
    public String getClientIp() {
        return clientIp == null ? "" : clientIp;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    @NonNull
    public String getHydraCert() {
        return hydraCert == null ? "" : hydraCert;
    }

    @NonNull
    public String getUserCountry() {
        return userCountry == null ? "" : userCountry;
    }

    @NonNull
    public String getUserCountryRegion() {
        return userCountryRegion == null ? "" : userCountryRegion;
    }

    @NonNull
    public List<CredentialsServer> getServers() {
        // An absent list reads as an empty one, and when present the stored list itself is
        // returned.
        return servers == null ? Collections.<CredentialsServer>emptyList() : servers;
    }

    /**
     * Unlike the other strings, proxy, config and hydraRoutes pass null through, so callers can
     * tell an absent value from an empty one.
     */
    @Nullable
    public String getProxy() {
        return proxy;
    }

    @Nullable
    public String getConfig() {
        return config;
    }

    @Nullable
    public String getHydraRoutes() {
        return hydraRoutes;
    }

    /**
     * The server whose address is ip, or else whose name is domain; null when none matches.
     */
    @Nullable
    public CredentialsServer findServerForIpName(@NonNull String ip, @Nullable String domain) {
        // Addresses are compared across the whole list before any name, so a later address match
        // beats an earlier name match. E.g. servers [name d, address 2] and [address 1], with ip 1
        // and domain d, return the second server.
        for (CredentialsServer server : getServers()) {
            if (ip.equals(server.getAddress())) {
                return server;
            }
        }
        // With a null domain only addresses are compared, and ip.equals on a null address is
        // simply false.
        if (domain != null) {
            for (CredentialsServer server : getServers()) {
                if (domain.equals(server.getName())) {
                    return server;
                }
            }
        }
        return null;
    }
}
