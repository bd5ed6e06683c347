package unified.vpn.sdk

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the errors transports met during the current connection attempt.
 */
class TransportErrorCollector {
    /**
     * Copy-on-write, so transports can add errors from their own threads while the VPN reads the
     * list.
     */
    private val errors = CopyOnWriteArrayList<VpnException>()

    fun add(e: VpnException) {
        errors.add(e)
    }

    /**
     * Returns the live list, not a snapshot, so errors added later show up in it.
     */
    fun getErrors(): List<VpnException> = errors

    fun clear() {
        errors.clear()
    }
}
