/*
 * Carries the outcome of one connection test and flattens it into an Android Bundle for reporting.
 * A nested Builder collects optional values with chained setters, and build passes them in a fixed
 * order to the public constructor. The instance is then read through its getters or turned into a
 * Bundle by toBundle. The client and server country, session id and transport have no getters, so
 * toBundle is the only way they leave the object.
 */
package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

/**
 * Most fields are public final for test access, but only through toBundle do all twelve values
 * appear together.
 */
public class ConnectionTestEvent {

    @Nullable
    @VisibleForTesting
    public final String testName;

    @Nullable
    @VisibleForTesting
    public final String clientIp;
    @Nullable
    @VisibleForTesting
    public final String serverIp;
    /**
     * Held privately with no getter; it is only written to the Bundle under client_country.
     */
    @Nullable
    private String clientCountry;
    /**
     * Filled from the Builder's destCountry and written to the Bundle under server_country.
     */
    @Nullable
    private String serverCountry;
    /**
     * Kept as the caller passed it, with no unit conversion; toBundle puts this same number under
     * both duration and time.
     */
    @VisibleForTesting
    public final long lat;
    @Nullable
    @VisibleForTesting
    public final String countryCode;
    @Nullable
    @VisibleForTesting
    public final String credentials;
    @Nullable
    @VisibleForTesting
    public final ClientInfo clientInfo;
    @VisibleForTesting
    public final boolean optimal;
    @Nullable
    private String sessionId;
    @Nullable
    private String transport;

    /**
     * Eight of the parameters are adjacent nullable Strings, so a call that swaps two of them
     * still compiles; the order here must match the Builder's build call exactly.
     */
    public ConnectionTestEvent(@Nullable String sessionId,
                               @Nullable String transport,
                               @Nullable String clientIp,
                               @Nullable String clientCountry,
                               @Nullable String serverIp,
                               @Nullable String serverCountry,
                               long lat,
                               @Nullable String countryCode,
                               @Nullable String credentials,
                               @Nullable ClientInfo clientInfo,
                               boolean optimal,
                               @Nullable String testName) {
        this.clientIp = clientIp;
        this.clientCountry = clientCountry;
        this.serverIp = serverIp;
        this.serverCountry = serverCountry;
        this.lat = lat;
        this.countryCode = countryCode;
        this.credentials = credentials;
        this.clientInfo = clientInfo;
        this.optimal = optimal;
        this.testName = testName;
        this.sessionId = sessionId;
        this.transport = transport;
    }


    @Nullable
    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    @Nullable
    public String getClientIp() {
        return clientIp;
    }

    @Nullable
    public String getCountryCode() {
        return countryCode;
    }

    @Nullable
    public String getCredentials() {
        return credentials;
    }

    public long getLat() {
        return lat;
    }

    @Nullable
    public String getServerIp() {
        return serverIp;
    }

    @Nullable
    public String getTestName() {
        return testName;
    }

    public boolean isOptimal() {
        return optimal;
    }

    /**
     * Null string fields are stored as null entries under their keys, not left out. Some values go
     * under more than one key, so a reader finds the same client IP under client_ip and user_ip.
     */
    @NonNull
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("server_country", serverCountry);
        bundle.putBoolean("optimal", this.optimal);
        bundle.putString("session_id", this.sessionId);
        bundle.putString("transport", this.transport);
        bundle.putString("country_code", countryCode);
        bundle.putString("client_country", clientCountry);
        bundle.putString("test_name", testName);
        bundle.putString("client_ip", clientIp);
        bundle.putString("user_ip", clientIp);
        bundle.putString("server_ip", serverIp);
        // The server IP is copied under three keys in total: server_ip, vpn_ip and test_ip.
        bundle.putString("vpn_ip", serverIp);
        bundle.putString("test_ip", serverIp);
        bundle.putLong("duration", lat);
        bundle.putLong("time", lat);

        return bundle;
    }

    /**
     * Unset fields stay at Java defaults: strings and clientInfo null, lat 0, optimal false, so
     * build never fails on missing values.
     */
    public static class Builder {
        @Nullable
        private String clientIp;
        @Nullable
        private String serverIp;
        @Nullable
        private String clientCountry;
        /**
         * Named destCountry here, but build passes it into the constructor's serverCountry slot.
         */
        @Nullable
        private String destCountry;
        @Nullable
        private String credentials;
        private long lat;
        @Nullable
        private String countryCode;
        private boolean optimal;
        @Nullable
        private ClientInfo clientInfo;
        @Nullable
        private String testName;
        @Nullable
        private String sessionId;
        @Nullable
        private String transport;

        @NonNull
        public ConnectionTestEvent build() {
            // Passed by position: destCountry fills serverCountry, and sessionId and transport
            // come first to match the constructor's parameter order.
            return new ConnectionTestEvent(
                    sessionId, transport, clientIp, clientCountry,
                    serverIp, destCountry, lat, countryCode, credentials,
                    clientInfo, optimal, testName
            );
        }

        @NonNull
        public Builder setClientCountry(@Nullable String clientCountry) {
            this.clientCountry = clientCountry;
            return this;
        }

        @NonNull
        public Builder setClientInfo(@Nullable ClientInfo clientInfo) {
            this.clientInfo = clientInfo;
            return this;
        }

        @NonNull
        public Builder setClientIp(@Nullable String clientIp) {
            this.clientIp = clientIp;
            return this;
        }

        @NonNull
        public Builder setCountryCode(@Nullable String countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        @NonNull
        public Builder setCredentials(@Nullable String credentials) {
            this.credentials = credentials;
            return this;
        }

        /**
         * Whatever is set here ends up under the server_country Bundle key.
         */
        @NonNull
        public Builder setDestCountry(@Nullable String destCountry) {
            this.destCountry = destCountry;
            return this;
        }

        @NonNull
        public Builder setLat(long lat) {
            this.lat = lat;
            return this;
        }

        @NonNull
        public Builder setOptimal(boolean optimal) {
            this.optimal = optimal;
            return this;
        }

        @NonNull
        public Builder setServerIp(@Nullable String serverIp) {
            this.serverIp = serverIp;
            return this;
        }

        @NonNull
        public Builder setSessionId(@Nullable String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        @NonNull
        public Builder setTestName(@Nullable String testName) {
            this.testName = testName;
            return this;
        }

        @NonNull
        public Builder setTransport(@Nullable String transport) {
            this.transport = transport;
            return this;
        }
    }
}
