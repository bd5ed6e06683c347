/*
 * Finds the raw resource id of the VPN config in the application metadata. If none is set, it
 * throws, and the message includes the bundled default config text.
 */
package unified.vpn.sdk

import android.content.Context
import android.content.pm.PackageManager
import androidx.annotation.RawRes
import java.io.IOException
import unified.vpn.sdk.service.config.R

object ConfigReader {
    private val LOGGER = Logger.create("VpnConfigProvider")

    /**
     * Returns the raw resource id set in the application metadata under [key];
     * when it is missing, throws with the bundled default config in the message.
     */
    @JvmStatic
    fun getVpnConfigRawResId(context: Context, key: String, @RawRes rawResId: Int): Int {
        // Keeps the package lookup failure so it can be the cause of the final exception.
        var ex: PackageManager.NameNotFoundException? = null
        val metaData = try {
            context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
        } catch (e: PackageManager.NameNotFoundException) {
            ex = e
            null
        }?.metaData
        
        // A missing key, absent metadata or a stored 0 all count as not set, since 0 is no valid
        // resource id.
        val vpnConfigId = if (metaData?.containsKey(key) == true) metaData.getInt(key) else 0
        if (vpnConfigId != 0) {
            return vpnConfigId
        }
        
        val defaultVpnConfigContent = try {
            context.resources.openRawResource(rawResId).bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            // If the default cannot be read, the message ends with the text "null".
            LOGGER.error(e)
            null
        }
        throw RuntimeException(
            context.getString(R.string.missing_vpn_config_error, key) +
                defaultVpnConfigContent,
            ex
        )
    }
}
