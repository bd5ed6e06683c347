/*
 * Hands out one AccessTokenRepository per carrier id and caches it, so repeated requests for the
 * same carrier get the same instance. The carrier id comes from the ClientInfo stored under the
 * "client" key of deps.
 */
package unified.vpn.sdk

class AccessTokenRepositoryFactory(
    private val keyValueStorage: KeyValueStorage
) : DepsLocator.DepsFactory<AccessTokenRepository> {

    private val cache = mutableMapOf<String, AccessTokenRepository>()

    override fun create(deps: Map<String, Any?>?): AccessTokenRepository? {
        // Returns null when deps is null or has no client entry.
        val clientInfo = deps?.get("client") as ClientInfo? ?: return null
        val carrierId = clientInfo.carrierId
        // A null carrierId throws here.
        return cache.getOrPut(carrierId!!) {
            AccessTokenRepository(keyValueStorage, carrierId)
        }
    }
}
