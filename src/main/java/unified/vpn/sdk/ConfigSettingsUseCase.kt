package unified.vpn.sdk

internal class ConfigSettingsUseCase(
    private val storageRepository: ConfigStorageRepository
) {
    /**
     * Loads current config from storage
     */
    private suspend fun load(): CdmsConfig {
        // Falls back to a 15 minute interval when nothing is stored yet.
        return storageRepository.loadConfig() ?: DEFAULT_CONFIG
    }

    /**
     * Gets current request interval with constraints (clamped to min/max)
     */
    suspend fun requestInterval(): Long {
        // Bounds the interval to between one minute and one day; a stored TTL of 0 yields 60.
        return load().requestInterval.coerceIn(
            REQUEST_INTERVAL_MIN_SECONDS,
            REQUEST_INTERVAL_MAX_SECONDS,
        )
    }

    /**
     * Saves new config to storage
     */
    suspend fun store(config: CdmsConfig) {
        storageRepository.saveConfig(config)
    }

    companion object {
        private const val REQUEST_INTERVAL_MIN_SECONDS = 60L
        private const val REQUEST_INTERVAL_MAX_SECONDS = 24 * 60 * 60L

        val DEFAULT_CONFIG = CdmsConfig(
            requestInterval = CarrierConfig.DEFAULT_UPDATE_INTERVAL_SECONDS,
        )
    }
}
