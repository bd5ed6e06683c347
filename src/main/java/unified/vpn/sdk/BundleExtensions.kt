/*
 * Reads a Parcelable or Serializable from a Bundle by class on every API level. Android 13
 * (TIRAMISU) and later use the typed getters; older versions read the value untyped and return
 * null when it is not an instance of clazz.
 */
package unified.vpn.sdk

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

fun <T : Parcelable> Bundle.getParcelableCompat(key: String, clazz: Class<T>): T? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelable(key, clazz)
    } else {
        // A value of the wrong type becomes null here instead of throwing ClassCastException.
        @Suppress("DEPRECATION")
        getParcelable<Parcelable>(key)?.takeIf { clazz.isInstance(it) }?.let(clazz::cast)
    }
}

fun <T : Serializable> Bundle.getSerializableCompat(key: String, clazz: Class<T>): T? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getSerializable(key, clazz)
    } else {
        @Suppress("DEPRECATION")
        getSerializable(key)?.takeIf { clazz.isInstance(it) }?.let(clazz::cast)
    }
}
