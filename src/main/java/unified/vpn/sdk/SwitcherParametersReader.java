package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

/**
 * Writes and reads what travels with a VPN start: the client and session in the start extras, and
 * the same plus the server credentials and the chosen transport in the credentials' custom params.
 */
public class SwitcherParametersReader {

    /**
     * These keys are shared by the writers and readers below; renaming one breaks extras that were
     * already written.
     */
    static final String EXTRA_CLIENT_INFO = "extra:client:info";
    static final String EXTRA_SESSION_CONFIG = "extra:session:config";
    static final String EXTRA_CREDENTIALS = "extra:credentials";
    static final String EXTRA_TRANSPORT_CONFIG = "extra:transport:config";

    @NonNull
    private final Gson gson;

    public SwitcherParametersReader(@NonNull Gson gson) {
        this.gson = gson;
    }

    /**
     * The start extras for a client and session.
     */
    @NonNull
    public Bundle startExtras(@NonNull ClientInfo clientInfo, @NonNull SessionConfig sessionConfig) {
        // Both values are Gson JSON strings, so the Bundle holds only Strings.
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_CLIENT_INFO, gson.toJson(clientInfo));
        bundle.putString(EXTRA_SESSION_CONFIG, gson.toJson(sessionConfig));
        return bundle;
    }

    /**
     * The custom params of credentials loaded for a start.
     */
    @NonNull
    public Bundle responseParams(@NonNull SwitcherStartConfig startConfig,
                                 @NonNull TransportConfig transportConfig,
                                 @Nullable PartnerApiCredentials credentials) {
        // Built on top of the start extras, so read() also works on these custom params.
        Bundle bundle = startExtras(startConfig.getClientInfo(), startConfig.getSessionConfig());
        bundle.putString(EXTRA_TRANSPORT_CONFIG, gson.toJson(transportConfig));
        // Null credentials leave the key out; credentialsFromResponse then returns null.
        if (credentials != null) {
            bundle.putString(EXTRA_CREDENTIALS, gson.toJson(credentials));
        }
        return bundle;
    }

    /**
     * The client and session of start extras (or custom params); throws when they hold none.
     */
    @NonNull
    public SwitcherStartConfig read(@NonNull Bundle bundle) {
        // A missing session or client key throws IllegalArgumentException from required.
        SessionConfig sessionConfig = gson.fromJson(required(bundle, EXTRA_SESSION_CONFIG), SessionConfig.class);
        return new SwitcherStartConfig(clientInfo(bundle), sessionConfig);
    }

    @NonNull
    public SwitcherStartConfig startConfigFromResponse(@NonNull Bundle customParams) {
        // Custom params carry the same keys as the start extras.
        return read(customParams);
    }

    /**
     * The server credentials in custom params, null when there are none.
     */
    public PartnerApiCredentials credentialsFromResponse(@NonNull Bundle customParams) {
        String json = customParams.getString(EXTRA_CREDENTIALS);
        return json == null ? null : gson.fromJson(json, PartnerApiCredentials.class);
    }

    @NonNull
    public ClientInfo clientInfo(@NonNull Bundle bundle) {
        return gson.fromJson(required(bundle, EXTRA_CLIENT_INFO), ClientInfo.class);
    }

    @NonNull
    public TransportConfig transportConfig(@NonNull VpnServiceCredentials credentials) {
        // Throws when the custom params were not built by responseParams, because the transport
        // key is then missing.
        return gson.fromJson(required(credentials.customParams, EXTRA_TRANSPORT_CONFIG), TransportConfig.class);
    }

    @NonNull
    private static String required(@NonNull Bundle bundle, @NonNull String key) {
        String value = bundle.getString(key);
        if (value == null) {
            throw new IllegalArgumentException("Start parameters have no " + key);
        }
        return value;
    }
}
