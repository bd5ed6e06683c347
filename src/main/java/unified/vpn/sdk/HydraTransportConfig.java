/*
 * Builds the TransportConfig that names the Hydra transport and points to HydraTransportFactory,
 * with null as its last argument.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import inflate.DelegateConfig;

/**
 * The Hydra transport's config.
 */
public class HydraTransportConfig {

    private HydraTransportConfig() {
    }

    @NonNull
    public static TransportConfig create() {
        return new TransportConfig(
                HydraTransport.TRANSPORT_ID,
                DelegateConfig.create(HydraTransportFactory.class),
                null
        );
    }
}
