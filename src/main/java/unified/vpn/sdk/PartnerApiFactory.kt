/*
 * Builds a PartnerApi for the dependency locator, taking the client from the call parameters and
 * the device ID provider, PartnerCelpher and SdkApi from DepsLocator.
 */
package unified.vpn.sdk

import android.content.Context

class PartnerApiFactory(
    private val context: Context,
    private val appVersion: String,
    private val sdkVersion: String
) : DepsLocator.DepsFactory<PartnerApi> {
    override fun create(params: Map<String, Any>?): PartnerApi? {
        // Null parameters or a missing client yield null; a client entry of another type makes the
        // cast throw.
        val client = params?.get("client") as ClientInfo? ?: return null
        val deviceIDProvider = DepsLocator.instance().provide(
            DeviceIDProvider::class.java
        ) as DeviceIDProvider
        val celpher = DepsLocator.instance().provide(
            PartnerCelpher::class.java
        ) as PartnerCelpher
        // The same parameters are passed on, so this SdkApi is provided for this call's inputs.
        val sdkApi = DepsLocator.instance().provide(
            SdkApi::class.java,
            params
        ) as SdkApi
        return PartnerApi(
            context,
            sdkApi,
            GsonParser(),
            client,
            appVersion,
            sdkVersion,
            deviceIDProvider,
            celpher
        )
    }
}
