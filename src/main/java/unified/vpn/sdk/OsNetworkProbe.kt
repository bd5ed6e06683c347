/*
 * Reports the device's current network link as a probe result: it reads the generic network status
 * and, when any network is present, the raw transport type, which getNetworkTypeName turns into a
 * short text label. The work runs on the IO dispatcher, and the coroutine resumes at once with the
 * single result it builds.
 */
package unified.vpn.sdk

import android.net.NetworkCapabilities
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class OsNetworkProbe(val networkTypeSource: NetworkTypeSource) : NetworkProbe {
    override suspend fun probe(): NetworkProbeResult = withContext(Dispatchers.IO) {
        suspendCancellableCoroutine<NetworkProbeResult> { continuation ->
            val genericType = networkTypeSource.getNetworkStatus().genericNetworkType
            val result = if (genericType == NetworkStatus.GenericNetworkType.NONE) {
                NetworkProbeResult(
                    "network interface",
                    "no",
                    "",
                    false
                )
            } else {
                // Reached only when some network exists, so the raw transport constant here always
                // describes a live link.
                val networkType = networkTypeSource.getNetworkTypeRaw(null)
                NetworkProbeResult(
                    "network interface",
                    getNetworkTypeName(networkType),
                    "",
                    true
                )
            }
            continuation.resume(result)
        }
    }

    private fun getNetworkTypeName(networkType: Int): String {
        // Any transport value without its own case here becomes "other".
        return when (networkType) {
            NetworkCapabilities.TRANSPORT_CELLULAR -> "mobile"
            NetworkCapabilities.TRANSPORT_WIFI -> "wifi"
            NetworkCapabilities.TRANSPORT_BLUETOOTH -> "bluetooth"
            NetworkCapabilities.TRANSPORT_ETHERNET -> "ethernet"
            NetworkCapabilities.TRANSPORT_VPN -> "vpn"
            else -> "other"
        }
    }
}
