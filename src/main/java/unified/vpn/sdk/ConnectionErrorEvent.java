/*
 * Holds the details of a failed VPN start as fields that Gson serializes under the snake_case
 * names of their SerializedName marks. Values are set only through Builder, which fills one
 * instance field by field, and only clientInfo can be read back in code. Every setter accepts null
 * except the two int setters, whose fields stay 0 when unset.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * A failed VPN start, reported to the backend through the internal tracker.
 */
public class ConnectionErrorEvent {
    /**
     * The whole client goes into the JSON under client_info, serialized through ClientInfo's own
     * names, with its carrier id and URLs.
     */
    @SerializedName("client_info")
    @Nullable
    private ClientInfo clientInfo;
    @SerializedName("error_version")
    private int errorVersion;
    @SerializedName("client_ip")
    @Nullable
    private String clientIP;
    @SerializedName("server_ip")
    @Nullable
    private String serverIP;
    @SerializedName("error_data")
    @Nullable
    private String errorData;
    @SerializedName("network_ip_type")
    @Nullable
    private String networkIPType;
    @SerializedName("network_type")
    @Nullable
    private String networkType;
    @SerializedName("network_name")
    @Nullable
    private String networkName;
    @SerializedName("hydra_version")
    @Nullable
    private String hydraVersion;
    @SerializedName("error_string")
    @Nullable
    private String errorString;
    /**
     * A plain int, so an unset error code serializes as 0, just like an unset error version.
     */
    @SerializedName("error_code")
    private int errorCode;
    @SerializedName("exception")
    @Nullable
    private String exception;

    /**
     * The only getter; it tells which client the error belongs to.
     */
    @Nullable
    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    /**
     * Each setter writes straight into the one event being built and returns the builder for
     * chaining; calling a setter twice keeps the last value.
     */
    public static class Builder {
        @NonNull
        private final ConnectionErrorEvent event = new ConnectionErrorEvent();

        @NonNull
        public Builder setClientInfo(@Nullable ClientInfo clientInfo) {
            event.clientInfo = clientInfo;
            return this;
        }

        @NonNull
        public Builder setErrorVersion(int errorVersion) {
            event.errorVersion = errorVersion;
            return this;
        }

        @NonNull
        public Builder setClientIP(@Nullable String clientIP) {
            event.clientIP = clientIP;
            return this;
        }

        @NonNull
        public Builder setServerIP(@Nullable String serverIP) {
            event.serverIP = serverIP;
            return this;
        }

        @NonNull
        public Builder setErrorData(@Nullable String errorData) {
            event.errorData = errorData;
            return this;
        }

        @NonNull
        public Builder setNetworkIPType(@Nullable String networkIPType) {
            event.networkIPType = networkIPType;
            return this;
        }

        @NonNull
        public Builder setNetworkType(@Nullable String networkType) {
            event.networkType = networkType;
            return this;
        }

        @NonNull
        public Builder setNetworkName(@Nullable String networkName) {
            event.networkName = networkName;
            return this;
        }

        @NonNull
        public Builder setHydraVersion(@Nullable String hydraVersion) {
            event.hydraVersion = hydraVersion;
            return this;
        }

        @NonNull
        public Builder setErrorString(@Nullable String errorString) {
            event.errorString = errorString;
            return this;
        }

        @NonNull
        public Builder setErrorCode(int errorCode) {
            event.errorCode = errorCode;
            return this;
        }

        @NonNull
        public Builder setException(@Nullable String exception) {
            event.exception = exception;
            return this;
        }

        @NonNull
        public ConnectionErrorEvent build() {
            return event;
        }
    }
}
