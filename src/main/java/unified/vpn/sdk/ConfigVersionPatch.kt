/*
 * Writes the app's version into the Hydra config, as the string form of the second element
 * returned by AndroidExtensions.getAppVersion.
 */
package unified.vpn.sdk

import android.content.Context

class ConfigVersionPatch(
    private val context: Context
) : HydraConfigPatch {
    override fun apply(
        patchHelper: JsonPatchHelper,
        configOptions: HydraConfigOptions,
        credentials: PartnerApiCredentials
    ) {
        val info = AndroidExtensions.getAppVersion(context)
        // Each doubled backslash in the Kotlin literal is a single backslash in the patch path.
        patchHelper.patch("modules\\tranceport\\version", info.second.toString())
    }
}
