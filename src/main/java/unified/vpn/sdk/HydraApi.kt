/*
 * Singleton facade over the native Hydra VPN library: it loads the library named hydra at most
 * once, then forwards start, stop, status, rule, network and scanned-connection calls to AFHydra
 * and performance tests to Ptm. Nullable native results for connection info, version and
 * connection log are turned into an empty list or an empty string, so callers never receive null
 * from these.
 */
package unified.vpn.sdk

import android.content.Context
import loader.LibraryLoader

class HydraApi private constructor() {

     fun loadHydraLibrary(context: Context) {
        // Double-checked locking: the volatile flag skips the lock once loaded, and the second
        // check inside the lock stops two threads that both passed the first check from loading
        // twice.
        if (!isHydraLibLoaded) {

            // Locks on the HydraTransport class object rather than this instance, so loading is
            // serialised with any other code that locks that class.
            synchronized(HydraTransport::class.java) {
                if (!isHydraLibLoaded) {
                    LibraryLoader().loadLibrary(context.applicationContext, "hydra")
                    isHydraLibLoaded = true
                }
            }
        }
    }


    fun startHydra(
        config: String,
        log: Boolean,
        enableDNSCollector: Boolean,
        blockGoogle: Boolean,
        cachePath: String,
        policy: String?,
        listener: HydraHeaderListener
    ): Boolean {
        return AFHydra.start(listener, config, log,enableDNSCollector, blockGoogle, cachePath, policy)
    }

     fun stopHydra(): Int{
        return AFHydra.stop()
    }

     fun getConnectionInfo(type: Int): List<HydraConnInfo> =
        AFHydra.getConnectionInfo(type)?: listOf()

     fun getInfo(): Int {
        return AFHydra.info()
    }

     fun getError(): Int {
        return AFHydra.error()
    }

     fun updateRules(rules: String) {
        AFHydra.updateRules(rules)
    }

    fun notifyNetworkChange(newNetworkType: Int) {
        AFHydra.updateNetwork(newNetworkType)
    }

    fun crashHydraVpn() {
        Logger.create("crashVPN").debug("NativeX (crashVpn) called in HydraApi")
        AFHydra.crash()
    }

     fun startPerformanceTest(ip : String, config : String) {
        Ptm.startPtm(ip, config)
    }

     fun abortPerformanceTest() {
        Ptm.abortPtm()
    }


     val version: String
        get() = AFHydra.getVersion() ?: ""

     val connectionLog: String
        get() = AFHydra.getConnectionLog() ?: ""

    fun resetScannedConnectionsCount() {
        AFHydra.resetScannedConnections()
    }

     val scannedConnectionsCount: Int
        get() = AFHydra.getTotalScannedConnections()

     fun getScannedConnectionsCount(file:String): Int {
        return AFHydra.getTotalScannedConnectionsFile(file)
    }

     val sessionScannedConnectionsCount: Int
        get() = AFHydra.getCurrentScannedConnections()

    companion object {

        @JvmStatic
        val instance = HydraApi()

        @Volatile
        private var isHydraLibLoaded = false
    }
}
