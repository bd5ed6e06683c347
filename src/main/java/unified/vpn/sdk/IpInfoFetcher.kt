package unified.vpn.sdk

import P0.K
import V0.a_2
import W0.c
import d.q
import d.r_2
import org.json.JSONObject

class IpInfoFetcher(private val networkLayer: SdkNetworkLayer) {
    private var ipInfo: IpInfo? = null

    fun get(): q<IpInfo> {
        return prefetch()
            .c { ipInfo }
    }

    fun prefetch(): q<IpInfo> {
        val promise = r_2<IpInfo>()
        networkLayer.genericRequest(SdkNetworkLayer.RequestType.GET, "https://api64.ipify.org/?format=json", null, HashMap(), object : ApiCallback<CallbackData> {
            override fun success(response: CallbackData) {
                try {
                    val body: String = response.body
                    val ip = JSONObject(body).getString("ip")
                    val address = K(ip)
                    address.g()
                    val parsedAddress = address.j.l()
                    // Family is 4 or 6 by address type, and 0 for any other parsed form.
                    if (parsedAddress is a_2) {
                        promise.c(IpInfo(4))
                    } else if (parsedAddress is c) {
                        promise.c(IpInfo(6))
                    } else {
                        promise.c(IpInfo(0))
                    }
                } catch (e: Throwable) {
                    // Bad JSON or an unparsable address fails the promise as
                    // IllegalArgumentException.
                    promise.e(IllegalArgumentException(e))
                }
            }

            override fun failure(error: PartnerRequestException) {
                promise.e(error)
            }
        })
        // Caches the result only when the request succeeded, so a failed lookup keeps the last
        // good value.
        return promise.a
            .c { task: q<IpInfo> ->
                if (task.j() != null) {
                    ipInfo = task.j()
                }
                task.j()
            }
    }

    class IpInfo(val family: Int)
}
