/*
 * Reads text from raw resources and files for the SDK. readMetadataConfig and readFile turn
 * failures into an empty string, while readRaw and readContent let an IOException reach the
 * caller.
 */
package unified.vpn.sdk

import android.content.Context
import android.content.res.Resources

import androidx.annotation.RawRes

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.Charset

class ResourceReader(
    private val context: Context
) {

    /**
     * The raw id comes from ConfigReader with 0 as the fallback. Any Throwable, such as a missing
     * resource, yields "". The bytes are decoded with the platform default charset.
     */
    fun readMetadataConfig(metaData: String): String {
        return try {
            String(
                context.resources.openRawResource(
                    ConfigReader.getVpnConfigRawResId(
                        context,
                        metaData,
                        0
                    )
                ).use { it.readBytes() }
            )
        } catch (e: Throwable) {
            ""
        }
    }

    /**
     * Unlike readMetadataConfig, this method lets an IOException propagate to the caller.
     */
    @Throws(IOException::class)
    fun readRaw(@RawRes id: Int): String {
        return readContent(context.resources, id)
    }

    /**
     * Only IOException is caught and turned into an empty string; the stream is closed either way.
     */
    fun readFile(file: File): String {
        return try {
            FileInputStream(file).use {
                String(it.readBytes(), Charset.forName("UTF-8"))
            }
        } catch (e: IOException) {
            ""
        }
    }

    companion object {
        @Throws(IOException::class)
        fun readContent(resources: Resources, id: Int): String {
            // Id 0 is never a valid resource id, so it returns "" here instead of failing in
            // openRawResource.
            if (id == 0) {
                return ""
            }
            val stream = resources.openRawResource(id)
            val sb = StringBuilder()
            try {
                // The reader uses the platform default charset, not the explicit UTF-8 that
                // readFile uses.
                val reader = InputStreamReader(stream)
                val bf = BufferedReader(reader)
                var line = bf.readLine()
                while (line != null) {
                    // readLine strips line terminators and none are added back, so "a\nb" is
                    // returned as "ab".
                    sb.append(line)
                    line = bf.readLine()
                }
            } finally {
                // A failure while closing is ignored; a read failure propagates after the stream
                // is closed.
                try {
                    stream.close()
                } catch (ignored: Exception) {
                }
            }
            return sb.toString()
        }
    }
}
