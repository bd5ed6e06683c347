/*
 * Builds the VPN service configuration from a JSON raw resource whose id ConfigReader resolves
 * from a metadata key and the bundled example config id. Gson parses that JSON, and then the class
 * specs in it become live objects. Inflator creates the transport factory, network probe factory
 * and captive portal checker from those specs, while a missing probe or checker spec falls back to
 * a built-in default. read is the only public entry point and repeats all of this on every call.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Bundle
import com.google.gson.Gson
import inflate.Inflator
import unified.vpn.sdk.service.config.R

internal class VpnConfigController(
    private val context: Context,
    private val gson: Gson
) {
    /**
     * Obtain vpn service configuration from metadata object.
     */
    fun read(): VpnServiceConfigConcrete {
        val config = readVpnConfig()

        val reconnectSettings: ReconnectSettings = config.reconnectSettings
        // Exception handlers are inflated in place on the parsed settings before those settings go
        // into the concrete config.
        reconnectSettings.inflateExceptionHandlers()

        val transportFactory: TransportFactory = inflateVpnTransportFactory(config)
        val probeFactory: NetworkProbeFactory = inflateNetworkProbeFactory(config)
        val captivePortalChecker: CaptivePortalChecker = inflateCaptivePortalChecker(config)

        return VpnServiceConfigConcrete(
            reconnectSettings = reconnectSettings,
            transportFactory = transportFactory,
            networkProbeFactory = probeFactory,
            captivePortalChecker = captivePortalChecker
        )
    }

    private fun readVpnConfig(): VpnServiceConfig {
        val inputStream = context.resources.openRawResource(
            ConfigReader.getVpnConfigRawResId(context, VPN_CONFIG_METADATA_KEY, R.raw.example_vpn_config)
        )
        // use closes the reader, and with it the resource stream, once the whole file has been
        // read.
        val json = inputStream.bufferedReader().use { it.readText() }
        return gson.fromJson(json, VpnServiceConfig::class.java)
    }

    private fun inflateCaptivePortalChecker(config: VpnServiceConfig): CaptivePortalChecker {
        val spec = config.captivePortalCheckerClassSpec

        return if (spec == null) {
            // No checker configured: just complete the call
            object : CaptivePortalChecker {
                override fun checkCaptivePortal(
                    context: Context,
                    router: VpnRouter?,
                    callback: CompletableCallback,
                    extra: Bundle
                ) {
                    callback.complete()
                }
            }
        } else {
            // !! turns a null inflation result into a NullPointerException, so read fails instead
            // of returning a partial config.
            Inflator.instance.inflate<CaptivePortalChecker>(spec)!!
        }
    }

    companion object {
        const val VPN_CONFIG_METADATA_KEY = "unified.sdk.config.vpn"

        private fun inflateVpnTransportFactory(config: VpnServiceConfig): TransportFactory {
            return Inflator.instance.inflate<TransportFactory>(config.transportFactoryClassSpec)!!
        }

        private fun inflateNetworkProbeFactory(vpnConfig: VpnServiceConfig): NetworkProbeFactory {
            val clzSpec = vpnConfig.networkProbeFactoryClassSpec
            return if (clzSpec != null) {
                Inflator.instance.inflate<NetworkProbeFactory>(clzSpec)!!
            } else {
                DefaultNetworkProbeFactory()
            }
        }
    }
}
