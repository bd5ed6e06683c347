/*
 * Builds a CarrierBackend from a dependency map. It reads the ClientInfo under "client", gets the
 * token, credentials and partner-API dependencies from the shared DepsLocator using the same map,
 * and adds an event bus. Returns null when the map or the client is missing.
 */
package unified.vpn.sdk

class CarrierBackendFactory : DepsLocator.DepsFactory<CarrierBackend> {
    override fun create(data: MutableMap<String, Any>?): CarrierBackend? {
        data?.run {
            // A value under "client" that is not a ClientInfo throws a cast exception instead of
            // returning null.
            val client = get("client") as ClientInfo?
            client ?: return null

            val accessTokenRepository = DepsLocator.instance()
                .provide(
                    AccessTokenRepository::class.java,
                    data
                )

            val credentialsRepository = DepsLocator.instance()
                .provide(
                    CredentialsRepository::class.java,
                    data
                )

            val partnerApi = DepsLocator.instance()
                .provide(
                    PartnerApi::class.java,
                    data
                )

            // The event bus is resolved without the map.
            val eventBus = DepsLocator.instance()
                .provide(
                    EventBus::class.java
                )

            return CarrierBackend(
                accessTokenRepository,
                credentialsRepository,
                partnerApi,
                client,
                eventBus
            )
        }
        // Reached only when data is null.
        return null
    }
}
