/*
 * Sends HTTP requests through a new OkHttp client built for each call and reports one outcome per
 * request to an ApiCallback. The public genericRequest and genericRequestStream methods pass their
 * arguments to execute. execute turns the body with toBody, builds the client with createClient
 * and enqueues the call. A bolts TaskCompletionSource takes the first of three results: the
 * timeout cancel, the transport error or the response. MappedCallback then turns a successful
 * Response into either the body text or a byte stream. Sockets and DNS come from
 * ProtectedSocketFactory and ProtectedDns, both built from the VpnRouter, and the client's event
 * listener clears them once each call ends or fails.
 */
package unified.vpn.sdk

import android.content.Context
import bolts.CancellationTokenSource
import bolts.TaskCompletionSource
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.EventListener
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer

/**
 * Nothing is shared between requests except the logger, because every call to execute builds its
 * own client, socket factory and DNS.
 */
@Suppress("EXPERIMENTAL_API_USAGE_ERROR")
class SdkNetworkLayer(
    private val context: Context,
    private val clientConfigurator: HttpClientConfigurer,
    private val vpnRouter: VpnRouter,
) {

    /**
     * clientConfigurator.configure runs last, so any setting it makes replaces the defaults set
     * earlier in this builder.
     */
    private fun createClient(): OkHttpClient {
        val protectedDns = ProtectedDns.create(context, vpnRouter)
        val protectedSocketFactory = ProtectedSocketFactory(
            vpnRouter
        )
        return OkHttpClient.Builder().apply {
            addInterceptor(
                LoggingInterceptor(
                    LOGGER
                )
            )
            retryOnConnectionFailure(true)
            readTimeout(DEFAULT_READ_TIMEOUT.toLong(), TimeUnit.SECONDS)
            connectTimeout(DEFAULT_CONNECT_TIMEOUT.toLong(), TimeUnit.SECONDS)
            callTimeout(DEFAULT_CALL_TIMEOUT.toLong(), TimeUnit.SECONDS)
            writeTimeout(DEFAULT_CONNECT_TIMEOUT.toLong(), TimeUnit.SECONDS)
            // A pool that keeps zero idle connections means no connection is kept for reuse after
            // its call.
            connectionPool(ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
            protocols(listOf(
                Protocol.HTTP_1_1
            )
            )
            retryOnConnectionFailure(true)
            socketFactory(protectedSocketFactory)

            // ProtectedDns.create may return null, and in that case the client falls back to the
            // system resolver.
            var dns: Dns = Dns.SYSTEM
            if (protectedDns != null) {
                dns = protectedDns
            }
            dns(dns)
            Tls12Api19Compat.enableTls12OnPreLollipop(this)
            // Clearing is done in both callEnd and callFailed, so the socket factory and DNS are
            // reset whether the call succeeds or fails.
            eventListener(object : EventListener() {
                override fun callEnd(call: Call) {
                    super.callEnd(call)
                    protectedSocketFactory.clear()
                    protectedDns?.clear()
                }

                override fun callFailed(call: Call, ioe: IOException) {
                    super.callFailed(call, ioe)
                    protectedSocketFactory.clear()
                    protectedDns?.clear()
                }
            })
            clientConfigurator.configure(this)
        }.build()
    }

    /**
     * The callback gets exactly one outcome, delivered from the task continuation and not from the
     * OkHttp callback. The try* setters ignore every result after the first, so a late error or
     * late response cannot overwrite a timeout.
     */
    private fun execute(
        type: RequestType,
        url: String,
        body: SdkRequestBody?,
        headers: Map<String, String>,
        callback: ApiCallback<Response>
    ) {
        val requestBuilder = Request.Builder().url(url)
        // GET and DELETE send no body, so any body passed with them is ignored.
        when (type) {
            RequestType.POST -> {
                requestBuilder.post(toBody(body))
            }

            RequestType.PUT -> requestBuilder.put(toBody(body))
            RequestType.GET -> requestBuilder.get()
            RequestType.DELETE -> requestBuilder.delete()
        }
        // Map keys are unique, so each header name is added only once.
        headers.forEach {
            requestBuilder.addHeader(it.key, it.value)
        }
        val client = createClient()
        val cts = TaskCompletionSource<Response>()
        val cancellationSource = CancellationTokenSource()
        val token = cancellationSource.token
        val task = cts.task
        token.register {
            cts.trySetCancelled()
        }
        // Cancel the pending task if no response arrives within the call timeout
        cancellationSource.cancelAfter(TimeUnit.SECONDS.toMillis(DEFAULT_CALL_TIMEOUT.toLong()))
        client.newCall(requestBuilder.build()).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                // If the timeout has already cancelled the task, this error is dropped.
                cts.trySetError(PartnerRequestException.fromTransport(e))
            }

            override fun onResponse(call: okhttp3.Call, response: Response) {
                // A response that comes after the timeout is closed, as nobody reads it.
                if (!cts.trySetResult(response)) {
                    response.close()
                }
            }
        })
        // Maps the task state to the callback. A cancel becomes a TimeoutException, other errors
        // are wrapped unless they are already PartnerRequestException, and a null result is
        // reported as a NullPointerException. For example, a response arriving at 25 s loses to
        // the 20 s cancel, so the caller gets a timeout.
        task.continueWith {
            when {
                it.isCancelled -> callback.failure(
                    PartnerRequestException.unexpected(
                        TimeoutException()
                    )
                )

                it.error != null -> {
                    val exception = it.error
                    when (exception) {
                        is PartnerRequestException -> callback.failure(exception)
                        else -> callback.failure(PartnerRequestException.unexpected(exception))
                    }
                }

                else -> it.result?.let { response ->
                    callback.success(response)
                } ?: kotlin.run {
                    callback.failure(
                        PartnerRequestException.unexpected(
                            NullPointerException()
                        )
                    )
                }
            }
            // The continuation's own result is not used.
            null
        }
    }

    /**
     * Null and Empty both become an empty body with no media type. Form fields with null values
     * are left out, so the map a=1, b=null is sent as "a=1". JSON text is sent as
     * application/json.
     */
    private fun toBody(body: SdkRequestBody?): RequestBody {
        return when (body) {
            is SdkRequestBody.FormBody -> {
                val bodyBuilder = FormBody.Builder()
                body.fields.forEach { (name, value) ->
                    if (value != null) {
                        bodyBuilder.add(name, value)
                    }
                }
                bodyBuilder.build()
            }
            is SdkRequestBody.JsonBody -> {
                body.data.toRequestBody("application/json".toMediaType())
            }
            else -> "".toRequestBody()
        }
    }

    /**
     * Reads the whole body into a string and returns it with the status code and the x-amz-cf-id
     * header, which is null when the header is absent.
     */
    fun genericRequest(
        method: RequestType,
        url: String,
        body: SdkRequestBody?,
        headers: Map<String, String>,
        callback: ApiCallback<CallbackData>
    ) {
        execute(method, url, body, headers, MappedCallback(callback) { response, responseBody ->
            CallbackData(
                responseBody.string(),
                response.code,
                response.header("x-amz-cf-id")
            )
        })
    }

    /**
     * The body is not read here; the caller gets the body's byte stream and reads it.
     */
    fun genericRequestStream(
        method: RequestType,
        url: String,
        body: SdkRequestBody?,
        headers: Map<String, String>,
        callback: ApiCallback<InputStream>
    ) {
        execute(method, url, body, headers, MappedCallback(callback) { _, responseBody ->
            responseBody.byteStream()
        })
    }

    /**
     * Adapts a Response callback to a typed one. Failures pass through unchanged, and successes go
     * through map.
     */
    internal class MappedCallback<T>(
        private val delegate: ApiCallback<T>,
        private val map: (response: Response, body: ResponseBody) -> T
    ) : ApiCallback<Response> {
        override fun failure(error: PartnerRequestException) {
            delegate.failure(error)
        }

        /**
         * A response with no body, or one whose body fails to read, is reported as a failure.
         */
        override fun success(response: Response) {
            response.body?.let {
                val mapped = try {
                    map.invoke(response, it)
                } catch (e: IOException) {
                    // The return leaves success, so delegate.success is not also called after this
                    // failure.
                    return delegate.failure(PartnerRequestException.fromTransport(e))
                }
                delegate.success(mapped)
            } ?: kotlin.run {
                delegate.failure(PartnerRequestException.unexpected(NullPointerException()))
            }
        }
    }

    enum class RequestType {
        GET, POST, PUT, DELETE
    }

    /**
     * Logs the request URL at info, the request body and response headers at verbose, and the
     * status with the elapsed time in milliseconds. For example, 12,345,678 ns is logged as
     * 12.3ms.
     */
    class LoggingInterceptor(private val logger: Logger) : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            try {
                val request = chain.request()
                val startNanos = System.nanoTime()
                logger.info(
                    "Requesting %s",
                    request.url.toUri()
                )
                // The body is written into a separate buffer so it can be logged as a string.
                val body = Buffer()
                request.body?.let {
                    it.writeTo(body)
                    logger.verbose(
                        "Body %s",
                        body.readString(Charset.defaultCharset())
                    )
                }
                val response = chain.proceed(request)
                val endNanos = System.nanoTime()
                // A failure while logging the response is only logged, and the response is still
                // returned.
                try {
                    val headers = response.headers
                    for (key in headers.names()) {
                        logger.verbose(
                            "%s: %s",
                            key,
                            headers[key]
                        )
                    }
                    logger.info(
                        "Response received for %s in %.1fms code: %s",
                        response.request.url,
                        (endNanos - startNanos) / 1e6,
                        response.code
                    )
                } catch (t: Throwable) {
                    logger.error(t)
                }
                return response
            } catch (t: Throwable) {
                logger.error(t)
                // Throwables that are not IOException are replaced by a bare IOException, so this
                // method throws only IOException.
                if (t is IOException) {
                    throw t
                }
                throw IOException()
            }
        }
    }

    /**
     * All timeouts are in seconds. The 20 s call timeout is also the delay for the cancel in
     * execute.
     */
    companion object {
        private val LOGGER = Logger.create("OkHttpNetworkLayer")
        private const val DEFAULT_CONNECT_TIMEOUT = 10
        private const val DEFAULT_CALL_TIMEOUT = 20
        private const val DEFAULT_READ_TIMEOUT = 10
    }
}
