package unified.vpn.sdk

import java.util.LinkedList

class RoundRobinIpsRotator : ServerIpsRotator {
    private val pickTimes: MutableMap<String, Long> = LinkedHashMap()
    private fun lastPickTime(ip: String): Long {
        return pickTimes[ip] ?: 0L
    }

    override fun rotate(credentials: PartnerApiCredentials): List<CredentialsServer> {
        val servers = LinkedList(credentials.servers)
        if(servers.isEmpty()) return servers
        // Servers never returned first have pick time 0 and sort ahead; a stable sort keeps input
        // order among ties.
        val sortedServers = servers.sortedBy {
            lastPickTime(it.address)
        }
        // Stamping the chosen first address with the current time pushes it behind the others on
        // the next call.
        pickTimes[sortedServers.first().address] = System.currentTimeMillis()
        return sortedServers
    }
}
