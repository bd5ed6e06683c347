/*
 * Bundles the state of one VPN session into an immutable snapshot: connection status, VPN state,
 * session and transport configs, credentials, carrier, client and server info, and a reason code.
 * Callers fill a Builder through chained with* setters, then call build, which passes the builder
 * to the SessionInfo constructor to copy each field. Every field except the connected server info
 * has a default, so withConnectedServerInfo is the only setter that must be called before build.
 * The snapshot holds the same object references the builder held, so reassigning builder fields
 * later does not reach it, but changes made inside those objects do.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

public class SessionInfo {
    @NonNull
    private final ClientInfo clientInfo;
    @NonNull
    private final ConnectedServerInfo connectedServerInfo;
    @Nullable
    private final String carrier;
    @NonNull
    private final String config;
    @NonNull
    private final ConnectionStatus connectionStatus;
    @Nullable
    private final PartnerApiCredentials credentials;
    @NonNull
    private final String reason;
    @NonNull
    private final SessionConfig sessionConfig;
    @NonNull
    private final String transport;
    @NonNull
    private final String transportConfig;
    @NonNull
    private final VpnState vpnState;

    /**
     * Mutable and reusable: each build copies the current values, so one builder can produce
     * several snapshots that differ only in what was changed between calls.
     */
    public static class Builder {
        /**
         * Has no default, unlike every other field; if it is still null at build time, the
         * constructor throws NullPointerException.
         */
        @Nullable
        public ConnectedServerInfo connectedServerInfo;
        /**
         * config, transportConfig and connectedServerInfo are public and carrier is
         * package-visible, so they can be assigned without the setters; build reads them the same
         * way either way.
         */
        @NonNull
        public String config = "";
        @NonNull
        public String transportConfig = "";
        /**
         * Defaults to an empty string, so getCarrier returns null only when a null was set on the
         * builder.
         */
        @NonNull
        String carrier = "";
        /**
         * May stay null; the snapshot then reports no credentials.
         */
        @Nullable
        private PartnerApiCredentials credentials;
        @NonNull
        private ConnectionStatus connectionStatus = ConnectionStatus.empty();
        @NonNull
        private VpnState vpnState = VpnState.IDLE;

        @NonNull
        private SessionConfig sessionConfig = SessionConfig.empty();
        @NonNull
        private String transport = "";
        /**
         * Marked with the GprReason annotation; defaults to a_other when no reason is given.
         */
        @TrackingConstants.GprReason
        @NonNull
        private String reason = "a_other";
        /**
         * The default client info carries a single-space carrier id and is built anew for each
         * builder.
         */
        @NonNull
        private ClientInfo clientInfo = ClientInfo.newBuilder().carrierId(" ").build();

        @NonNull
        public SessionInfo build() {
            return new SessionInfo(this);
        }

        @NonNull
        public Builder withCarrier(@NonNull String carrier) {
            this.carrier = carrier;
            return this;
        }

        @NonNull
        public Builder withClientInfo(@NonNull ClientInfo clientInfo) {
            this.clientInfo = clientInfo;
            return this;
        }

        @NonNull
        public Builder withConfig(@NonNull String config) {
            this.config = config;
            return this;
        }

        @NonNull
        public Builder withConnectedServerInfo(@NonNull ConnectedServerInfo connectedServerInfo) {
            this.connectedServerInfo = connectedServerInfo;
            return this;
        }

        @NonNull
        public Builder withCredentials(@Nullable PartnerApiCredentials partnerApiCredentials) {
            this.credentials = partnerApiCredentials;
            return this;
        }

        @NonNull
        public Builder withReason(@NonNull String reason) {
            this.reason = reason;
            return this;
        }

        @NonNull
        public Builder withSessionConfig(@NonNull SessionConfig sessionConfig) {
            this.sessionConfig = sessionConfig;
            return this;
        }

        @NonNull
        public Builder withState(@NonNull VpnState vpnState) {
            this.vpnState = vpnState;
            return this;
        }

        @NonNull
        public Builder withStatus(@NonNull ConnectionStatus connectionStatus) {
            this.connectionStatus = connectionStatus;
            return this;
        }

        @NonNull
        public Builder withTransport(@NonNull String transport) {
            this.transport = transport;
            return this;
        }

        @NonNull
        public Builder withTransportConfig(@NonNull String transportConfig) {
            this.transportConfig = transportConfig;
            return this;
        }
    }

    public SessionInfo(@NonNull Builder builder) {
        this.connectionStatus = builder.connectionStatus;
        this.vpnState = builder.vpnState;
        this.sessionConfig = builder.sessionConfig;
        this.config = builder.config;
        this.credentials = builder.credentials;
        this.carrier = builder.carrier;
        this.transport = builder.transport;
        this.clientInfo = builder.clientInfo;
        this.transportConfig = builder.transportConfig;
        this.reason = builder.reason;
        // Without a prior withConnectedServerInfo call, requireNonNull throws NullPointerException
        // here and no SessionInfo is created.
        ConnectedServerInfo connectedServerInfo = builder.connectedServerInfo;
        Objects.requireNonNull(connectedServerInfo);
        this.connectedServerInfo = connectedServerInfo;
    }

    @Nullable
    public String getCarrier() {
        return this.carrier;
    }

    @NonNull
    public ClientInfo getClientInfo() {
        return this.clientInfo;
    }

    @NonNull
    public String getConfig() {
        return this.config;
    }

    @NonNull
    public ConnectedServerInfo getConnectedServerInfo() {
        return this.connectedServerInfo;
    }

    @NonNull
    public ConnectionStatus getConnectionStatus() {
        return this.connectionStatus;
    }

    @Nullable
    public PartnerApiCredentials getCredentials() {
        return this.credentials;
    }

    @NonNull
    public String getReason() {
        return this.reason;
    }

    @NonNull
    public SessionConfig getSessionConfig() {
        return this.sessionConfig;
    }

    @NonNull
    public String getTransport() {
        return this.transport;
    }

    @NonNull
    public String getTransportConfig() {
        return this.transportConfig;
    }

    @NonNull
    public VpnState getVpnState() {
        return this.vpnState;
    }

    @Override
    public String toString() {
        // Lists every field except the connected server info; credentials and client info appear
        // through their own toString.
        return "SessionInfo{vpnState=" + this.vpnState + ", sessionConfig=" + this.sessionConfig + ", config='" + this.config + "', transportConfig='" + this.transportConfig + "', credentials=" + this.credentials + ", carrier='" + this.carrier + "', transport='" + this.transport + "', connectionStatus=" + this.connectionStatus + ", clientInfo=" + this.clientInfo + ", reason=" + this.reason + '}';
    }
}
