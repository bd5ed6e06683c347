/*
 * Serves VPN credentials either blocking (get) or asynchronously on an IO coroutine scope (load,
 * preloadCredentials). All three call loadResponse and differ only in whether stored credentials
 * may be reused. loadResponse reads the start config from the extras and then hands the work
 * either to the picked transport's own source or to backendResponse. Either way the start and
 * transport config end up in the response's custom params. Start arguments are persisted on their
 * own, as a Base64 Parcel in key-value storage.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.os.Parcel
import android.util.Base64
import bolts.Task
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * The SDK's credentials source. For a start it picks the transport (CredsSourcePicker); a
 * transport with its own credentials source answers through it, otherwise the start's carrier
 * backend gives the server credentials for the location, kept in the carrier's
 * CredentialsRepository; after a load the remote config answer goes to the RemoteFileListener.
 */
@Suppress("UNUSED_PARAMETER")
class SwitchableCredentialsSource(
    gson: Gson,
    private val keyValueStorage: KeyValueStorage,
    configSource: UnifiedSdkConfigSource,
    private val switcherParametersReader: SwitcherParametersReader,
    sourceFactory: SwitchableSourceFactory,
    private val credsSourcePicker: CredsSourcePicker,
    private val remoteFileListener: RemoteFileListener
) : CredentialsSource {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later load and preload
     * calls still run. Dispatchers.IO keeps the work off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Answers from the stored server credentials while they are valid, else loads them.
     */
    override fun get(
        virtualLocation: String,
        connectionAttemptId: ConnectionAttemptId,
        extra: Bundle
    ): CredentialsResponse = runBlocking {
        // runBlocking holds the calling thread until the suspend load finishes. Passing true lets
        // stored credentials answer without a fresh load.
        loadResponse(virtualLocation, connectionAttemptId, extra, true)
    }

    override fun load(
        virtualLocation: String,
        connectionAttemptId: ConnectionAttemptId,
        extra: Bundle,
        callback: Callback<CredentialsResponse>
    ) {
        // Any throwable, including InvalidTransportException or a failed read of the extras, is
        // cast to VpnException and sent to the callback instead of escaping the coroutine.
        scope.launch {
            runCatching { loadResponse(virtualLocation, connectionAttemptId, extra, false) }.fold(
                onSuccess = { callback.success(it) },
                onFailure = { callback.failure(VpnException.cast(it)) }
            )
        }
    }

    override fun preloadCredentials(virtualLocation: String, extra: Bundle) {
        scope.launch {
            // ConnectionAttemptId.NULL is used because no attempt exists yet, and stored
            // credentials are skipped. The result is dropped here, but on the backend path
            // backendResponse stores it in the repository, where a later get can reuse it.
            runCatching { loadResponse(virtualLocation, ConnectionAttemptId.NULL, extra, false) }
                .onFailure { LOGGER.error(it, "Preload failed") }
        }
    }

    override fun loadStartParams(): VpnStartArguments? {
        // An empty string stands for "nothing stored". storeStartParams(null) removes the key, so
        // this returns null afterwards.
        val stored = keyValueStorage.getString(KEY_START_PARAMS, "")
        if (stored.isEmpty()) {
            return null
        }
        val parcel = Parcel.obtain()
        return try {
            // Reverses storeStartParams: Base64 back to bytes, bytes into the Parcel, then a
            // rewind to position 0 so the creator reads from the start of the data and not from
            // its end.
            val bytes = Base64.decode(stored, Base64.NO_WRAP)
            parcel.unmarshall(bytes, 0, bytes.size)
            parcel.setDataPosition(0)
            VpnStartArguments.CREATOR.createFromParcel(parcel)
        } catch (e: Exception) {
            // Unreadable stored data is logged and treated as no start params, so the caller does
            // not fail.
            LOGGER.error(e, "Cannot read start params")
            null
        } finally {
            // The pooled Parcel is returned on both the success path and the error path.
            parcel.recycle()
        }
    }

    override fun storeStartParams(startArguments: VpnStartArguments?) {
        if (startArguments == null) {
            keyValueStorage.edit().remove(KEY_START_PARAMS).commit()
            return
        }
        val parcel = Parcel.obtain()
        try {
            startArguments.writeToParcel(parcel, 0)
            // NO_WRAP keeps the value on one line, and loadStartParams decodes with the same flag.
            // The stored bytes follow VpnStartArguments' parcel layout at the time of writing.
            val value = Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP)
            keyValueStorage.edit().putString(KEY_START_PARAMS, value).commit()
        } finally {
            parcel.recycle()
        }
    }

    private suspend fun loadResponse(
        virtualLocation: String,
        connectionAttemptId: ConnectionAttemptId,
        extra: Bundle,
        useStored: Boolean
    ): CredentialsResponse {
        // Throws when the extras lack the session or client JSON.
        val startConfig = switcherParametersReader.read(extra)
        val picked = credsSourcePicker.pick(startConfig) ?: throw InvalidTransportException()
        // A picked transport without its own credentialsSource takes the backend path and returns
        // from there. That skips the custom-params merge below, because backendResponse builds its
        // own.
        val source = picked.credentialsSource
            ?: return backendResponse(virtualLocation, startConfig, picked.config, useStored)
        // With useStored set, the delegate's blocking get is tried first. A null from it, or
        // useStored false, falls through to the delegate's asynchronous load, whose callback
        // resumes this coroutine.
        val response = (if (useStored) source.get(virtualLocation, connectionAttemptId, extra) else null)
            ?: suspendCancellableCoroutine { cont ->
                source.load(virtualLocation, connectionAttemptId, extra, object : Callback<CredentialsResponse> {
                    override fun success(response: CredentialsResponse) = cont.resume(response)
                    override fun failure(e: VpnException) = cont.resumeWithException(e)
                })
            }
        // The transport reads the start and its own config from the custom params.
        val customParams = Bundle(response.customParams).apply {
            // putAll runs after the delegate's params are copied, so the switcher keys replace any
            // same-named keys the delegate set. Credentials are passed as null because the
            // delegate supplied its own.
            putAll(switcherParametersReader.responseParams(startConfig, picked.config, null))
        }
        // Only customParams changes; every other field comes straight from the delegate's
        // response.
        return CredentialsResponse(
            response.vpnParams, response.config, response.connectionTimeout, customParams,
            response.trackingData, response.domainMap, response.pkiCert, response.userName,
            response.password, response.firstServerIp
        )
    }

    private suspend fun backendResponse(
        virtualLocation: String,
        startConfig: SwitcherStartConfig,
        transportConfig: TransportConfig,
        useStored: Boolean
    ): CredentialsResponse {
        val client = startConfig.clientInfo
        // Throws when no backend is registered under the client's carrier id.
        val backend = DepsLocator.instance().provide(CarrierDepsHolder::class.java).backends[client.carrierId]
            ?: throw VpnException("No SDK instance for carrier ${client.carrierId}")
        val repository = DepsLocator.instance()
            .provide(CredentialsRepository::class.java, mapOf<String, Any>("client" to client))
        val request = CredentialsRequest.Builder()
            .withLocation(virtualLocation)
            .withConnectionType(ConnectionType.HYDRA_TCP)
            .build()
        // With useStored false the repository lookup is skipped, so load and preload always fetch
        // and overwrite.
        val stored = if (useStored) repository.credentials(request) else null
        val credentials = stored ?: run {
            // willLoadFor runs before the request and store runs only after it succeeds. If await
            // throws, store is never reached and the repository receives no new credentials.
            repository.willLoadFor(request)
            backend.credentials(request, Bundle()).await().also {
                repository.store(request, it)
                // The remote config fetch is not awaited, so its outcome never delays or fails the
                // credentials response.
                handRemoteConfig(backend, it)
            }
        }
        // A null config becomes an empty string, and an empty config yields an empty domain map
        // without any parsing.
        val config = credentials.config ?: ""
        // The first listed server's address becomes firstServerIp; with no servers, the
        // credentials' ipaddr is used.
        return CredentialsResponse(
            Bundle(),
            config,
            DEFAULT_CONNECTION_TIMEOUT,
            switcherParametersReader.responseParams(startConfig, transportConfig, credentials),
            Bundle(),
            if (config.isEmpty()) emptyMap() else DomainMapParser().getDomainMapFromConfig(config),
            credentials.hydraCert,
            credentials.username,
            credentials.password,
            credentials.servers.firstOrNull()?.address ?: credentials.ipaddr
        )
    }

    /**
     * A faulted remote config still reaches the listener, as null, so files are handled either
     * way. Failures from handleFile are only logged.
     */
    private fun handRemoteConfig(backend: CarrierBackend, credentials: PartnerApiCredentials) {
        backend.remoteConfig(Bundle()).continueWith { answer ->
            val files: Task<*> = remoteFileListener.handleFile(if (answer.isFaulted) null else answer.result, credentials)
            files.continueWith { task ->
                if (task.isFaulted) {
                    LOGGER.error(task.error, "Remote files failed")
                }
            }
        }
    }

    /**
     * Turns a bolts Task into a suspend call. A fault rethrows the task's error, a cancelled task
     * becomes ConnectionCancelledException, and any other outcome resumes the caller with the
     * result.
     */
    private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
        continueWith { task ->
            if (task.isFaulted) {
                cont.resumeWithException(task.error)
            } else if (task.isCancelled) {
                cont.resumeWithException(ConnectionCancelledException())
            } else {
                cont.resume(task.result)
            }
        }
    }

    companion object {
        private val LOGGER = Logger.create("SwitchableCredentialsSource")
        /**
         * Storage key for the Base64 Parcel written by storeStartParams and read by
         * loadStartParams.
         */
        private const val KEY_START_PARAMS = "unified.vpn.sdk.credentials.start_params"

        /**
         * Connection timeout 0: the transport's own.
         */
        private const val DEFAULT_CONNECTION_TIMEOUT = 0

        private val GSON: Gson = GsonBuilder()
            .registerTypeAdapter(SerializableStringData::class.java, SerializableStringDataAdapter())
            .create()

        /**
         * The Gson the SDK shares.
         */
        @JvmStatic
        fun getGson(): Gson = GSON
    }
}
