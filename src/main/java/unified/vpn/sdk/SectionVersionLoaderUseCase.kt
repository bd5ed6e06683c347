/*
 * Loads configuration section data for one section and version through the partner API, yielding
 * null instead of a result when the call fails.
 */
package unified.vpn.sdk

import android.os.Bundle

class SectionVersionLoaderUseCase(
    private val tokenApi: PartnerApi,
) {

    suspend fun load(
        configSectionMeta: ConfigSectionMeta?,
        bundle: Bundle?,
        section: String?,
        version: String?
    ): SectionListResponse? {
        return tokenApi.configGet(configSectionMeta, section, version, bundle).getOrNull()
    }
}
