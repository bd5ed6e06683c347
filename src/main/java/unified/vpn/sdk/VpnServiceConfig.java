/*
 * Holds the service settings Gson fills from JSON keys: a required transport factory spec,
 * optional network probe and captive portal checker specs, and the reconnect settings.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import inflate.DelegateConfig;

/**
 * The VPN service config as read from JSON (see res/raw/example_vpn_config.json).
 */
public class VpnServiceConfig {

    @SerializedName("transport_factory")
    @NonNull
    public DelegateConfig<TransportFactory> transportFactoryClassSpec;

    @SerializedName("network_probe_factory")
    @Nullable
    public DelegateConfig<NetworkProbeFactory> networkProbeFactoryClassSpec;

    @SerializedName("captive_portal_checker")
    @Nullable
    public DelegateConfig<CaptivePortalChecker> captivePortalCheckerClassSpec;

    /**
     * Initialized here so a config whose JSON lacks this key still has reconnect settings.
     */
    @SerializedName("reconnect_settings")
    @NonNull
    public ReconnectSettings reconnectSettings = new ReconnectSettings();
}
