/*
 * Wraps SharedPreferences so that every read runs on a private single-thread executor while the
 * calling thread blocks for the result. Any failure during that hand-off gives the caller's
 * default instead of an exception. Writes go through AsyncEditor, which forwards to the wrapped
 * editor and turns commit into apply. Listener registration bypasses the executor. Instances are
 * created only through newInstance, which builds the preferences on a temporary executor.
 */
package unified.vpn.sdk

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

class AsyncSharedPreferences private constructor(
    private val sharedPreferences: SharedPreferences
) : SharedPreferences {

    /**
     * One thread per instance runs the queued reads one at a time, in the order they were
     * submitted.
     */
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    override fun getAll(): Map<String, *> {
        return try {
            // Blocks until the read finishes; an interruption or an exception from the read gives
            // an empty map.
            executor.submit(Callable { sharedPreferences.getAll() }).get()
        } catch (e: Exception) {
            emptyMap<String, Any>()
        }
    }

    override fun getString(key: String, defValue: String?): String? {
        var result: String? = defValue
        try {
            // If the submitted read throws or the wait is interrupted, defValue is returned, just
            // as when the key is absent.
            result = executor.submit(Callable { sharedPreferences.getString(key, defValue) }).get()
        } catch (e: Exception) {
            result = defValue
        }
        return result
    }

    override fun getStringSet(key: String, defValues: MutableSet<String?>?): MutableSet<String?>? {
        var result: MutableSet<String?>? = defValues
        try {
            result = executor.submit(Callable { sharedPreferences.getStringSet(key, defValues) }).get()
        } catch (e: Exception) {
            result = defValues
        }
        return result
    }

    override fun getInt(key: String, defValue: Int): Int {
        var result = defValue
        try {
            // On failure, result stays at defValue, so a failed read and a missing key look the
            // same to the caller.
            result = executor.submit(Callable { sharedPreferences.getInt(key, defValue) }).get()
        } catch (e: Exception) {
        }
        return result
    }

    override fun getLong(key: String, defValue: Long): Long {
        var result = defValue
        try {
            result = executor.submit(Callable { sharedPreferences.getLong(key, defValue) }).get()
        } catch (e: Exception) {
        }
        return result
    }

    override fun getFloat(key: String, defValue: Float): Float {
        var result = defValue
        try {
            result =
                executor.submit(Callable { sharedPreferences.getFloat(key, defValue) }).get()

        } catch (e: Exception) {
        }
        return result
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        var result = defValue
        try {
            result = executor.submit(Callable { sharedPreferences.getBoolean(key, defValue) }).get()
        } catch (e: Exception) {
        }
        return result
    }

    override fun contains(key: String): Boolean {
        var result = false
        try {
            // Reports false when the check itself fails, not only when the key is missing.
            result = executor.submit(Callable { sharedPreferences.contains(key) }).get()
        } catch (e: Exception) {
        }
        return result
    }

    override fun edit(): SharedPreferences.Editor {
        // The editor is created on the calling thread, not through the executor; changes reach
        // storage only when apply or commit is called on the returned wrapper.
        return AsyncEditor(sharedPreferences.edit())
    }

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        // Registered on the wrapped preferences, so the SharedPreferences passed to the listener
        // is the wrapped instance, not this wrapper.
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Forwards every change to the wrapped editor but returns itself from each put, remove and
     * clear call. Chained calls therefore stay on this wrapper and end in its apply-based commit.
     */
    class AsyncEditor(private val editor: SharedPreferences.Editor) : SharedPreferences.Editor {

        override fun putString(key: String, value: String?): SharedPreferences.Editor {
            editor.putString(key, value)
            return this
        }

        override fun putStringSet(
            key: String,
            values: Set<String?>?
        ): SharedPreferences.Editor {
            editor.putStringSet(key, values)
            return this
        }

        override fun putInt(key: String, value: Int): SharedPreferences.Editor {
            editor.putInt(key, value)
            return this
        }

        override fun putLong(key: String, value: Long): SharedPreferences.Editor {
            editor.putLong(key, value)
            return this
        }

        override fun putFloat(key: String, value: Float): SharedPreferences.Editor {
            editor.putFloat(key, value)
            return this
        }

        override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor {
            editor.putBoolean(key, value)
            return this
        }

        override fun remove(key: String): SharedPreferences.Editor {
            editor.remove(key)
            return this
        }

        override fun clear(): SharedPreferences.Editor {
            editor.clear()
            return this
        }

        /**
         * Does not commit synchronously; delegates to apply() instead.
         *
         * @return always false
         */
        override fun commit(): Boolean {
            // Callers checking the result see false even when apply later writes the changes.
            apply()
            return false
        }

        override fun apply() {
            // As SharedPreferences.Editor defines it, apply updates memory at once and writes to
            // disk in the background.
            editor.apply()
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(context: Context, name: String): AsyncSharedPreferences {
            // The preferences are created on a separate single-thread executor while the caller
            // waits for the result; failures surface unchecked as RuntimeException. The executor
            // is shut down afterwards.
            val executor = Executors.newSingleThreadScheduledExecutor()
            try {
                return executor
                    .submit(Callable { createInstance(context, name) }).get()
            } catch (e: Exception) {
                throw RuntimeException(e)
            } finally {
                // Shutdown in finally stops the temporary thread whether creation succeeded or
                // failed; each instance's own read executor is separate from this one.
                executor.shutdown()
            }
        }

        private fun createInstance(context: Context, name: String): AsyncSharedPreferences {
            // MODE_PRIVATE limits the file to this app; within a process, getSharedPreferences
            // returns the same underlying object for the same name.
            return AsyncSharedPreferences(context.getSharedPreferences(name, Context.MODE_PRIVATE))
        }
    }
}
