/*
 * Finds whether the device's public address is IPv4 or IPv6 and caches the answer. `prefetch`
 * sends a GET to a public IP echo service through `SdkNetworkLayer` and reduces the returned
 * address to a family number. A continuation then stores each non-null result in `ipInfo`, which
 * `get` reads once its own request has finished.
 */
package unified.vpn.sdk

import bolts.Task
import bolts.TaskCompletionSource
import inet.ipaddr.IPAddressString
import inet.ipaddr.ipv4.IPv4Address
import inet.ipaddr.ipv6.IPv6Address
import org.json.JSONObject

class IpInfoFetcher(private val networkLayer: SdkNetworkLayer) {
    private var ipInfo: IpInfo? = null

    /**
     * Each call makes a new request. If that request fails, the last successful value is returned,
     * or null if none has succeeded yet.
     */
    fun get(): Task<IpInfo> {
        return prefetch()
            .continueWith { ipInfo }
    }

    fun prefetch(): Task<IpInfo> {
        val promise = TaskCompletionSource<IpInfo>()
        networkLayer.genericRequest(SdkNetworkLayer.RequestType.GET, "https://api64.ipify.org/?format=json", null, HashMap(), object : ApiCallback<CallbackData> {
            override fun success(response: CallbackData) {
                try {
                    // A missing `ip` key or an address that fails validation ends up in the catch,
                    // which wraps it in `IllegalArgumentException`.
                    val ip = JSONObject(response.body).getString("ip")
                    val address = IPAddressString(ip)
                    address.validate()
                    val parsedAddress = address.address
                    if (parsedAddress is IPv4Address) {
                        promise.setResult(IpInfo(4))
                    } else if (parsedAddress is IPv6Address) {
                        promise.setResult(IpInfo(6))
                    } else {
                        // 0 covers a valid string that is neither an IPv4 nor an IPv6 address.
                        promise.setResult(IpInfo(0))
                    }
                } catch (e: Throwable) {
                    promise.trySetError(IllegalArgumentException(e))
                }
            }

            override fun failure(error: PartnerRequestException) {
                promise.trySetError(error)
            }
        })
        return promise.task
            .continueWith { task: Task<IpInfo> ->
                if (task.result != null) {
                    ipInfo = task.result
                }
                task.result
            }
    }

    class IpInfo(val family: Int)
}
