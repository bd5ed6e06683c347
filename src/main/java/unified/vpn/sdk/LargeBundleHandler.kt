package unified.vpn.sdk

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import java.io.File

/**
 * Carries content provider answers past the binder size limit: a bundle too large to send is
 * written to a cache file and only the file's path is sent; the receiver reads it back.
 */
class LargeBundleHandler(private val context: Context) {

    fun sendLargeBundle(bundle: Bundle): Bundle {
        val parcel = Parcel.obtain()
        try {
            parcel.writeBundle(bundle)
            // Size is measured by writing the bundle into a parcel; up to 256 KiB (262144 bytes)
            // it is sent unchanged.
            if (parcel.dataSize() <= MAX_SIZE) {
                return bundle
            }
            // A new cache file on each call; only receiveLargeBundle deletes it.
            val file = File.createTempFile("bundle", ".bin", context.cacheDir)
            file.writeBytes(parcel.marshall())
            return Bundle().apply { putString(KEY_FILE, file.absolutePath) }
        } finally {
            parcel.recycle()
        }
    }

    fun receiveLargeBundle(bundle: Bundle?): Bundle? {
        // A null bundle, or one without the file key, is returned unchanged.
        val path = bundle?.getString(KEY_FILE) ?: return bundle
        val file = File(path)
        val bytes = file.readBytes()
        // Deleted once read, so each path can be received only once.
        file.delete()
        val parcel = Parcel.obtain()
        try {
            parcel.unmarshall(bytes, 0, bytes.size)
            // unmarshall leaves the position at the end, so reading must start again from 0.
            parcel.setDataPosition(0)
            return parcel.readBundle(LargeBundleHandler::class.java.classLoader)
        } finally {
            parcel.recycle()
        }
    }

    companion object {
        private const val KEY_FILE = "large_bundle_file"
        private const val MAX_SIZE = 256 * 1024
    }
}
