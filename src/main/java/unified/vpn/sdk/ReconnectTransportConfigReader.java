/*
 * Builds the reconnect exception handlers for one VPN transport. read() looks up that transport's
 * JSON config through the resource reader and parses it with Gson into a VpnServiceConfig. It then
 * inflates each handler config from the reconnect settings into a ReconnectExceptionHandler. A
 * missing config or any failure leaves the caller with the handlers collected so far, possibly
 * none.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import inflate.Inflator;
import inflate.DelegateConfig;

import java.util.ArrayList;
import java.util.List;

class ReconnectTransportConfigReader {

    @NonNull
    private static final Logger LOGGER = Logger.create("SDKReconnectExceptionHandler");

    @NonNull
    private final ResourceReader resourceReader;

    public ReconnectTransportConfigReader(@NonNull ResourceReader resourceReader) {
        this.resourceReader = resourceReader;
    }

    @Nullable
    private VpnServiceConfig readTransportConfig(String transport) {
        // The key is built from the transport name, so transport "abc" is read from
        // "unified.sdk.config.vpn.abc".
        String key = "unified.sdk.config.vpn." + transport;
        String json = resourceReader.readMetadataConfig(key);
        // A null result is treated by read() as "no config for this transport" and yields an empty
        // list.
        return new Gson().fromJson(json, VpnServiceConfig.class);
    }

    @NonNull
    public List<ReconnectExceptionHandler> read(@NonNull String transport) {
        List<ReconnectExceptionHandler> result = new ArrayList<>();
        try {
            VpnServiceConfig vpnServiceConfig = readTransportConfig(transport);
            if (null != vpnServiceConfig) {
                LOGGER.verbose("Read exceptions handlers for %s", transport);

                List<DelegateConfig> handlers = vpnServiceConfig.reconnectSettings.getExceptionHandlers();
                for (DelegateConfig cfg : handlers) {
                    // Each inflated object is cast to ReconnectExceptionHandler, so a config
                    // naming any other type throws and ends the loop.
                    result.add((ReconnectExceptionHandler) Inflator.INSTANCE.inflate(cfg));
                }
            } else {
                LOGGER.verbose("Not found exceptions handler for %s. Skip", transport);
            }
        } catch (Throwable e) {
            LOGGER.error(e);
        }
        return result;
    }
}
