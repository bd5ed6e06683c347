/*
 * Keeps reconnection state in preferences opened under the name ReconnectManager: the last connect
 * timestamp paired with a call number, and a flag saying whether a reconnection is scheduled.
 */
package unified.vpn.sdk

import android.content.Context
import android.content.SharedPreferences

/**
 * Persistence helper for reconnection state.
 */
class ReconnectionPrefsImpl
    constructor(context: Context) : ReconnectionPrefs {
    private val preferences: SharedPreferences = AsyncSharedPreferences.newInstance(
        context,
        RECONNECT_MANAGER_PREF_NAME
    )

    // Reads 0 when no connect has been recorded yet.
    override val connectTs: Long
        get() = preferences.getLong(VPN_CONNECTED_PREF_KEY, 0)

    override val connectVersion: Long
        get() = preferences.getLong(VPN_CONNECTED_VERSION_PREF_KEY, 0)

    // Reads false until a value has been written.
    override var isScheduled: Boolean
        get() = preferences.getBoolean(RECONNECTION_SCHEDULED_PREF_KEY, false)
        set(value) {
            preferences.edit().putBoolean(RECONNECTION_SCHEDULED_PREF_KEY, value).apply()
        }

    // Both values go through one editor and a single apply(), so the timestamp and its call number
    // are written together.
    override fun updateConnect(connectTs: Long, callNumber: Long) {
        preferences.edit()
            .putLong(VPN_CONNECTED_PREF_KEY, connectTs)
            .putLong(VPN_CONNECTED_VERSION_PREF_KEY, callNumber)
            .apply()
    }

    companion object {
        private const val VPN_CONNECTED_PREF_KEY = "vpn_connected_pref"
        private const val VPN_CONNECTED_VERSION_PREF_KEY = "vpn_connected_pref_version"

        /**
         * Public, unlike the two keys above, so code outside this class can refer to this key and
         * the preferences name.
         */
        const val RECONNECTION_SCHEDULED_PREF_KEY = "reconnection_scheduled"
        const val RECONNECT_MANAGER_PREF_NAME = "ReconnectManager"
    }


}
