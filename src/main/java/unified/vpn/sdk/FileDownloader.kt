package unified.vpn.sdk

import bolts.Task
import bolts.TaskCompletionSource

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Downloads given file inside our Networking Library
 */
class FileDownloader(private val networkLayer: SdkNetworkLayer) {


    /**
     * Copies the stream in 10 KB chunks until read returns 0 or -1. The stream is left open for
     * the caller; the file output is closed even if a read or write throws.
     */
    private fun writeFile(file: File, input: InputStream): File {
        FileOutputStream(file).use { fos ->
            val bytes = ByteArray(10 * 1024)
            var read: Int
            while (input.read(bytes).also { read = it } > 0) {
                fos.write(bytes, 0, read)
            }
        }
        return file
    }

    fun download(url: String): Task<InputStream> {
        val asyncValue = TaskCompletionSource<InputStream>()
        LOGGER.verbose("Download from %s", url)
        // Only the status of the GET request is kept; any API failure is turned into a
        // DownloadException.
        networkLayer.genericRequestStream(
            SdkNetworkLayer.RequestType.GET,
            url,
            null,
            emptyMap(),
            object : ApiCallback<InputStream> {
                override fun failure(error: PartnerRequestException) {
                    asyncValue.setError(DownloadException())
                }

                override fun success(response: InputStream) {
                    asyncValue.setResult(response)
                }
            })
        return asyncValue.task
    }

    fun downloadToFile(url: String): Task<File> {
        // A faulted download is rethrown here, so the error reaches the result of the
        // continuation.
        return download(url).continueWith { asyncResult ->
            if (asyncResult.isFaulted()) {
                throw asyncResult.getError()
            }

            val inputStream = asyncResult.getResult()
            checkNotNull(inputStream)

            // Each call creates a new temp file named like "remote…file" and does not delete it.
            // The response stream is closed once written.
            val file = File.createTempFile("remote", "file")
            inputStream.use { writeFile(file, it) }
        }
    }


    companion object {
        private val LOGGER = Logger.create("FileDownloader")
    }
}
