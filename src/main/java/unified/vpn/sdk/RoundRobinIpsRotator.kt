package unified.vpn.sdk

import java.util.LinkedList

class RoundRobinIpsRotator : ServerIpsRotator {
    private val frequencies: MutableMap<String, Long> = LinkedHashMap()
    private fun ipFrequency(ip: String): Long {
        return frequencies[ip] ?: 0L
    }

    override fun rotate(credentials: PartnerApiCredentials): List<CredentialsServer> {
        val ipsLinkedList = LinkedList(credentials.servers)
        if(ipsLinkedList.isEmpty()) return ipsLinkedList
        // Servers never returned first have frequency 0 and sort ahead; a stable sort keeps input
        // order among ties.
        val sortedIps = ipsLinkedList.sortedBy {
            ipFrequency(it.address)
        }
        // Stamping the chosen first address with the current time pushes it behind the others on
        // the next call.
        frequencies[sortedIps.first().address] = System.currentTimeMillis()
        return sortedIps
    }
}
