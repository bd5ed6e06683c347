/*
 * Builds an SdkApi from DepsLocator: it needs a ClientInfo under key "client" in deps and returns
 * null if deps or that entry is null, then joins a network layer built from the same deps, a URL
 * rotator for this context and client, a retry service and a tracker.
 */
package unified.vpn.sdk

import android.content.Context

internal class SdkApiFactory(
    private val context: Context
) : DepsLocator.DepsFactory<SdkApi> {
    override fun create(deps: MutableMap<String, Any>?): SdkApi? {
        // A non-null value that is not a ClientInfo throws ClassCastException instead of returning
        // null.
        val client = deps?.get("client") as ClientInfo? ?: return null
        val urlRotatorFactory: UrlRotatorFactory = DepsLocator.instance().provide(UrlRotatorFactory::class.java)
        val networkLayer: SdkNetworkLayer = DepsLocator.instance().provide(SdkNetworkLayer::class.java, deps)
        val urlRotator = urlRotatorFactory.create(context, client)
        val retryService: RetryService = DepsLocator.instance().provide(RetryService::class.java)
        val tracker: Tracker = DepsLocator.instance().provide(Tracker::class.java)
        return SdkApi(networkLayer, urlRotator, retryService, tracker)
    }
}
