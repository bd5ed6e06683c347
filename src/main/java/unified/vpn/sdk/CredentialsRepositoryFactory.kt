/*
 * Creates one credentials storage per carrier id and caches it, so later calls for the same
 * carrier return the same repository.
 */
package unified.vpn.sdk

class CredentialsRepositoryFactory(
    private val keyValueStorage: KeyValueStorage
) : DepsLocator.DepsFactory<CredentialsRepository> {

    private val cache = mutableMapOf<String, CredentialsRepository>()

    override fun create(deps: Map<String, Any>?): CredentialsRepository? {
        // Returns null when deps is null or has no "client" entry.
        val client = (deps?.get("client") as ClientInfo?) ?: return null
        val carrierId = client.carrierId
        // A null carrierId throws here, before anything is cached.
        return cache[carrierId] ?: CredentialsStorage(keyValueStorage, carrierId!!)
            .also {
                cache[carrierId] = it
            }
    }

}
