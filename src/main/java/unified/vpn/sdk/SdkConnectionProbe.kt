/*
 * Tests connectivity by sending one GET through SdkNetworkLayer to a randomly chosen source and
 * turning the callback into a bolts Task. A network failure yields an error string naming the
 * cause, a non-200 reply yields "code:<status>", and a 200 yields a result whose error is null.
 * The cancellation token can cancel the task before the callback completes it.
 */
package unified.vpn.sdk

import bolts.CancellationToken
import bolts.Task
import bolts.TaskCompletionSource

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.SecureRandom

internal class SdkConnectionProbe(
    private val networkLayer: SdkNetworkLayer
) {

    private val sources: MutableList<String> =
        mutableListOf<String>().apply {
            add("https://file-examples-com.github.io/uploads/2017/02/file_example_JSON_1kb.json")
        }

    private fun source(): String {
        // nextInt(size) returns 0 to size-1, so with the single entry the pick is always index 0;
        // an empty list would make nextInt throw.
        return sources[SecureRandom().nextInt(sources.size)]
    }

    fun performTest(cancellationToken: CancellationToken): Task<ConnectionTestResult?> {
        val taskCompletionSource = TaskCompletionSource<ConnectionTestResult>()
        // Cancelling the token cancels the result task; a later trySetResult from the callback then
        // finds the task already completed.
        cancellationToken.register {
            taskCompletionSource.trySetCancelled()
        }
        networkLayer.genericRequest(
            SdkNetworkLayer.RequestType.GET,
            source(),
            null,
            emptyMap(),
            object : ApiCallback<CallbackData> {
                override fun failure(e: PartnerRequestException) {
                    LOGGER.error(e)
                    // Only these two causes get their own label; any other failure reports the
                    // simple class name of e itself, not of its cause.
                    val message =
                        when (e.cause) {
                            is UnknownHostException -> {
                                "UnknownHostException"
                            }

                            is SocketTimeoutException -> {
                                "SocketTimeoutException"
                            }

                            else -> {
                                e.javaClass.simpleName
                            }
                        }
                    taskCompletionSource.trySetResult(
                        ConnectionTestResult(
                            error = message
                        )
                    )
                }

                override fun success(data: CallbackData) {
                    LOGGER.debug("Request success")
                    // Any status other than 200 counts as an error, including other 2xx codes; for
                    // example, a 404 reply gives error "code:404".
                    if (data.httpCode != HttpURLConnection.HTTP_OK) {
                        taskCompletionSource.trySetResult(
                            ConnectionTestResult(
                                error = "code:${data.httpCode}"
                            )
                        )
                    } else {
                        taskCompletionSource.trySetResult(ConnectionTestResult(error = null))
                    }
                }
            }
        )
        // The task ends only when the callback fires or the token is cancelled; this method sets
        // no timeout of its own.
        return taskCompletionSource.task
    }

    private companion object {
        private val LOGGER: Logger = Logger.create("ConnectionTest")
    }
}
