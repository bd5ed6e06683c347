package unified.vpn.sdk

/**
 * Picks the transport a start uses (the one its session names, else the first configured) and
 * creates that transport's own credentials source, if it has one.
 */
class CredsSourcePicker(
    private val configSource: UnifiedSdkConfigSource,
    private val sourceFactory: SwitchableSourceFactory
) {

    /**
     * Null when no transport is configured.
     */
    internal suspend fun pick(startConfig: SwitcherStartConfig): TransportConfigWithCredentialsSource? {
        val transports = configSource.loadTransports()
        val config = transports.firstOrNull { it.name == startConfig.sessionConfig.transport }
            ?: transports.firstOrNull()
            ?: return null
        val source = config.credentialsSourceClassSpec?.let { sourceFactory.createCredentialsSource(it) }
        return TransportConfigWithCredentialsSource(config, source)
    }
}
