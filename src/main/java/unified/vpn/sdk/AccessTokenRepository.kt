/*
 * Stores and reads an access token in key-value storage under a key built from the carrier id.
 * When the carrier's own entry is empty, it falls back to the entry stored under the carrier-less
 * key. The storeKey property and the companion getStoreKey build the same key, so store writes
 * where getAccessToken, listen and reset look.
 */
package unified.vpn.sdk

import android.text.TextUtils

class AccessTokenRepository(
    private val keyValueStorage: KeyValueStorage,
    private val carrierId: String
) : TokenRepository {

    /**
     * An empty carrier id maps to KEY_ACCESS_TOKEN itself; carrier "abc" maps to KEY_ACCESS_TOKEN
     * followed by ".abc".
     */
    private val storeKey: String
        get() {
            return if (TextUtils.isEmpty(carrierId)) {
                KEY_ACCESS_TOKEN
            } else {
                String.format("%s.%s", KEY_ACCESS_TOKEN, carrierId)
            }
        }

    override fun isValid(): Boolean {
        // Counts the fallback token too, so this is true when only the carrier-less key holds a
        // token.
        return getAccessToken().isNotEmpty()
    }

    override fun getAccessToken(): String {
        val token = keyValueStorage.getString(storeKey, "") ?: ""
        // token stored without a carrier suffix is used when none is stored for this carrier
        val fallbackToken = keyValueStorage.getString(KEY_ACCESS_TOKEN, "") ?: ""
        return if (TextUtils.isEmpty(token)) fallbackToken else token
    }

    override fun store(token: String) {
        keyValueStorage.edit()
            .putString(getStoreKey(carrierId), token)
            .apply()
    }

    override fun listen(listener: ObservableListener): ObservableSubscription {
        // Watches only the carrier-specific key, so changes made only to the fallback key are not
        // reported here.
        return keyValueStorage.observeChanges(storeKey, listener)
    }

    override fun reset() {
        // Removes the fallback key as well; otherwise getAccessToken would still return it and
        // isValid would stay true after a reset.
        keyValueStorage.edit()
            .remove(storeKey)
            .remove(KEY_ACCESS_TOKEN)
            .apply()
    }

    companion object {

        const val KEY_ACCESS_TOKEN = "com.anchorfree.hydrasdk.KEY_ACCESS_TOKEN"

        fun getStoreKey(carrier: String): String {
            return if (TextUtils.isEmpty(carrier)) {
                KEY_ACCESS_TOKEN
            } else {
                String.format("%s.%s", KEY_ACCESS_TOKEN, carrier)
            }
        }
    }
}
