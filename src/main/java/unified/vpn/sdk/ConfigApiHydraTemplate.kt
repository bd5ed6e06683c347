/*
 * Loads the Hydra template section from the Config registered for the client's carrier id. It
 * blocks the calling thread until the suspend fetch finishes, and any failure comes back as null.
 */
package unified.vpn.sdk

import android.os.Bundle
import kotlinx.coroutines.runBlocking

internal class ConfigApiHydraTemplate(
    private val configs: Map<String, Config>
) : HydraTemplateSource {

    companion object {
        const val EXTRA_CONFIG_ID = "hydra_template_config_id"
        const val SECTION_SDK_HYDRA_TEMPLATE = "sdk_hydra_template"
    }

    override fun read(
        clientInfo: ClientInfo,
        sessionConfig: SessionConfig,
        credentials: PartnerApiCredentials,
        extras: Bundle
    ): String? {
        return runBlocking {
            return@runBlocking try {
                // If no Config is registered for the carrier id, the result is null.
                val config = configs[clientInfo.carrierId]
                    ?: return@runBlocking null
                val configFetchResult = config.fetch(
                    listOf(HydraTemplateSection),
                    emptyMap()
                )
                val hydraTemplate = configFetchResult.getSection(HydraTemplateSection)
                val configIds = hydraTemplate?.meta?.ids
                // The section ids are joined with commas, so ["a","b"] is stored as "a,b". If
                // there are no ids, null is stored under the key.
                extras.putString(EXTRA_CONFIG_ID, configIds?.joinToString(","))
                return@runBlocking hydraTemplate?.content
            } catch (th: Throwable) {
                null
            }
        }
    }

    object HydraTemplateSection : SectionDescriptor(SECTION_SDK_HYDRA_TEMPLATE)
}
