/*
 * Stores SDK settings in one SharedPreferences file and turns each batch of edits into change
 * notifications on per-key content URIs. An Editor wraps the platform editor and records each key
 * it puts or removes. When commit or apply runs, notifyChanged posts one notification per recorded
 * key. Each URI is the SDK provider URI, then the PATH segment, then the key. observeChanges
 * builds its observer on the same base URI, optionally narrowed to one key.
 */
package unified.vpn.sdk

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

/**
 * [KeyValueStorage] over the app's SharedPreferences. Each committed or applied edit notifies
 * the content URI of every key it touched, which [observeChanges] listens to through
 * [ContentProviderObserver].
 */
class KeyValueStorageImpl(private val context: Context) : KeyValueStorage {

    private val preferences: SharedPreferences = AsyncSharedPreferences.newInstance(context, PREFS_NAME)

    /**
     * Built on first access, so the provider URI is only resolved once something notifies or
     * observes.
     */
    private val baseUri: Uri by lazy {
        UnifiedSdkInitProviderMain.getContentProviderUri(context).buildUpon().appendPath(PATH).build()
    }

    override fun edit(): KeyValueStorage.BatchEditor = Editor(preferences.edit())

    /**
     * The platform getString is typed nullable, so the elvis guarantees a non-null result that
     * falls back to defaultValue.
     */
    override fun getString(key: String, defaultValue: String): String =
        preferences.getString(key, defaultValue) ?: defaultValue

    override fun keysForPrefix(prefix: String): List<String> =
        preferences.all.keys.filter { it.startsWith(prefix) }

    override fun observeChanges(key: String?, listener: ObservableListener): ObservableSubscription =
        ContentProviderObserver(context, baseUri, key, listener)

    override fun getLong(key: String, defaultValue: Long): Long = preferences.getLong(key, defaultValue)

    private fun notifyChanged(keys: Collection<String>) {
        for (key in keys) {
            // For key "a" the URI is the provider URI followed by /storage/a. The null second
            // argument names no observer to skip.
            context.contentResolver.notifyChange(baseUri.buildUpon().appendPath(key).build(), null)
        }
    }

    private inner class Editor(private val editor: SharedPreferences.Editor) : KeyValueStorage.BatchEditor {
        /**
         * LinkedHashSet keeps first-touch order and drops repeats, so writing one key twice in a
         * batch still yields a single notification for it.
         */
        private val changedKeys = LinkedHashSet<String>()

        override fun remove(key: String): KeyValueStorage.BatchEditor = apply {
            editor.remove(key)
            changedKeys.add(key)
        }

        override fun putString(key: String, value: String?): KeyValueStorage.BatchEditor = apply {
            editor.putString(key, value)
            changedKeys.add(key)
        }

        override fun putLong(key: String, value: Long): KeyValueStorage.BatchEditor = apply {
            editor.putLong(key, value)
            changedKeys.add(key)
        }

        /** Stored as a long, so [getLong] reads it back. */
        override fun putInt(key: String, value: Long): KeyValueStorage.BatchEditor = putLong(key, value)

        override fun commit() {
            // Notifications are posted only after the write call returns, so listeners reading the
            // key see the committed value.
            editor.commit()
            notifyChanged(changedKeys)
        }

        override fun apply() {
            editor.apply()
            notifyChanged(changedKeys)
        }
    }

    companion object {
        private const val PREFS_NAME = "unified.vpn.sdk.prefs"
        private const val PATH = "storage"
    }
}
