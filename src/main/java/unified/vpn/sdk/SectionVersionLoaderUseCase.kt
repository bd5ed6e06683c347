package unified.vpn.sdk

import android.os.Bundle

class SectionVersionLoaderUseCase(
    private val tokenApi: PartnerApi,
) {

    suspend fun load(
        configSectionMeta: ConfigSectionMeta?,
        bundle: Bundle?,
        partnerAdvertiserId: String?,
        platform: String?
    ): SectionListResponse? {
        // Any failure from configGet is turned into null, so callers cannot tell an error from an
        // absent response.
        return tokenApi.configGet(configSectionMeta, partnerAdvertiserId, platform, bundle).getOrNull()
    }
}
