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
        // The cast requires the second element of the app version pair to be an Int; any other
        // type throws ClassCastException here.
        patchHelper.patch("modules\\tranceport\\version", (info.second as Int).toString())
    }
}
