/*
 * Reads and writes the SDK settings as strings in the KeyValueStorage, under keys that share one
 * prefix; most values are Gson JSON and the flags are the text of a Boolean. loadTransports
 * reaches the executor through a coroutine dispatcher, and every other public call goes through
 * onExecutor. Reads go through read, which turns an absent key or unparsable JSON into null, and
 * each caller then falls back to its own default. Writes go through put, which commits each value
 * in its own edit.
 */
package unified.vpn.sdk

import bolts.Task
import com.google.gson.reflect.TypeToken
import inflate.DelegateConfig
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import java.lang.reflect.Type
import java.util.concurrent.Executor

/**
 * The SDK settings both sides of the VPN read: transports, notification, backend URLs, registered
 * clients, last start, analytics, reconnection, fallback URLs and tracker delegate. Kept in the
 * KeyValueStorage; every read and write runs on the one executor, so they stay in call order.
 */
class UnifiedSdkConfigSource(
    private val executor: Executor,
    @Suppress("UNUSED_PARAMETER") resourceReader: ResourceReader
) {
    private val gson = SwitchableCredentialsSource.getGson()
    private val dispatcher = executor.asCoroutineDispatcher()
    /**
     * Resolved from DepsLocator on first access rather than in the constructor; later accesses
     * reuse the same instance.
     */
    private val storage: KeyValueStorage by lazy {
        DepsLocator.instance().provide(KeyValueStorage::class.java)
    }

    /**
     * Suspends the caller until the executor has read the list; an absent or unreadable entry
     * gives an empty list.
     */
    suspend fun loadTransports(): List<TransportConfig> = withContext(dispatcher) {
        read<List<TransportConfig>>(KEY_TRANSPORTS, object : TypeToken<List<TransportConfig>>() {}.type)
            ?: emptyList()
    }

    fun storeTransports(transports: List<TransportConfig>): Task<Void?> =
        write(KEY_TRANSPORTS, gson.toJson(ArrayList(transports)))

    fun storeNotification(config: SdkNotificationConfig): Task<Void?> =
        write(KEY_NOTIFICATION, gson.toJson(config))

    fun loadNotification(): Task<SdkNotificationConfig?> =
        readTask(KEY_NOTIFICATION, SdkNotificationConfig::class.java)

    fun saveBackendUrls(urls: List<String>): Task<Void?> = write(KEY_BACKEND_URLS, gson.toJson(urls))

    fun loadBackendUrls(): Task<List<String>> = onExecutor {
        read<List<String>>(KEY_BACKEND_URLS, object : TypeToken<List<String>>() {}.type) ?: emptyList()
    }

    /**
     * Remembers the client of an SDK instance under the instance name.
     */
    fun registerClient(name: String, clientInfo: ClientInfo, config: UnifiedSdkConfig): Task<Void?> =
        onExecutor {
            // The read, change and write happen in one block; the map is keyed by name, so
            // registering a name again replaces its client.
            val clients = readClients()
            clients[name] = clientInfo
            put(KEY_CLIENTS, gson.toJson(clients))
            null
        }

    fun removeClient(name: String): Task<Void?> = onExecutor {
        val clients = readClients()
        // Removing a name that is not registered still rewrites the unchanged map.
        clients.remove(name)
        put(KEY_CLIENTS, gson.toJson(clients))
        null
    }

    fun loadRegisteredClients(): Task<List<ClientInfo>> = onExecutor {
        // Clients come back in the order of the stored JSON object, which the LinkedHashMap keeps;
        // a name registered again keeps its place.
        readClients().values.toList()
    }

    fun saveLastStart(sessionConfig: SessionConfig): Task<Void?> =
        write(KEY_LAST_START, gson.toJson(sessionConfig))

    fun loadLastStart(): Task<SessionConfig?> =
        readTask(KEY_LAST_START, SessionConfig::class.java)

    fun setAnalyticsEnabled(enabled: Boolean): Task<Void?> = write(KEY_ANALYTICS, enabled.toString())

    fun isAnalyticsEnabled(): Task<Boolean> = readFlag(KEY_ANALYTICS, true)

    fun setReconnectionEnabled(enabled: Boolean): Task<Void?> = write(KEY_RECONNECTION, enabled.toString())

    fun isReconnectionEnabled(): Task<Boolean> = readFlag(KEY_RECONNECTION, true)

    fun setUseFallbackUrls(useFallbackUrls: Boolean): Task<Void?> =
        write(KEY_FALLBACK_URLS, useFallbackUrls.toString())

    /**
     * Stores the class spec of the app's own tracker delegate.
     */
    fun internalConfigure(trackerDelegate: DelegateConfig<out SdkTrackerDelegate>): Task<Void?> =
        write(KEY_TRACKER_DELEGATE, gson.toJson(trackerDelegate))

    /**
     * The type token names SdkTrackerDelegate as the type argument, so Gson can build the generic
     * DelegateConfig.
     */
    fun internalTrackerDelegate(): Task<DelegateConfig<out SdkTrackerDelegate>?> =
        readTask(KEY_TRACKER_DELEGATE, object : TypeToken<DelegateConfig<SdkTrackerDelegate>>() {}.type)

    /**
     * The tracking URL set for debugging, "" when none is.
     */
    val debugTrackingUrl: Task<String>
        get() = onExecutor { storage.getString(KEY_DEBUG_TRACKING_URL, "") }

    /**
     * The TypeToken asks Gson for a LinkedHashMap, which keeps the stored order and can be changed
     * in place by registerClient and removeClient.
     */
    private fun readClients(): MutableMap<String, ClientInfo> =
        read<MutableMap<String, ClientInfo>>(KEY_CLIENTS, object : TypeToken<LinkedHashMap<String, ClientInfo>>() {}.type)
            ?: LinkedHashMap()

    /**
     * An absent key falls back to the default's string form; any stored text other than "true"
     * (case ignored) reads as false, so analytics and reconnection count as enabled until they are
     * set off.
     */
    private fun readFlag(key: String, default: Boolean): Task<Boolean> = onExecutor {
        storage.getString(key, default.toString()).toBoolean()
    }

    private fun <T> readTask(key: String, type: Type): Task<T?> =
        onExecutor { read<T>(key, type) }

    private fun <T> read(key: String, type: Type): T? {
        // A key never written reads as the default given here, so the method returns null without
        // calling Gson.
        val json = storage.getString(key, "")
        if (json.isEmpty()) {
            return null
        }
        // Unparsable JSON is logged and read as absent, so a corrupt entry gives the caller's
        // default instead of failing the task.
        return try {
            gson.fromJson<T>(json, type)
        } catch (e: Exception) {
            LOGGER.error(e, "Cannot read %s", key)
            null
        }
    }

    /**
     * Runs the block on the executor, in call order; the task completes on a background thread,
     * so code continuing it never holds up the executor.
     */
    private fun <T> onExecutor(block: () -> T): Task<T> =
        Task.call(block, executor).continueWithTask({ it }, Task.BACKGROUND_EXECUTOR)

    /**
     * Every write completes with a null result after put returns.
     */
    private fun write(key: String, value: String): Task<Void?> = onExecutor {
        put(key, value)
        null
    }

    private fun put(key: String, value: String) {
        // Each value is committed in its own edit before the block's task completes.
        storage.edit().putString(key, value).commit()
    }

    companion object {
        private val LOGGER = Logger.create("UnifiedSdkConfigSource")
        private const val PREFIX = "unified.vpn.sdk.config."
        private const val KEY_TRANSPORTS = PREFIX + "transports"
        private const val KEY_NOTIFICATION = PREFIX + "notification"
        private const val KEY_BACKEND_URLS = PREFIX + "backend_urls"
        private const val KEY_CLIENTS = PREFIX + "clients"
        private const val KEY_LAST_START = PREFIX + "last_start"
        private const val KEY_ANALYTICS = PREFIX + "analytics"
        private const val KEY_RECONNECTION = PREFIX + "reconnection"
        private const val KEY_FALLBACK_URLS = PREFIX + "fallback_urls"
        private const val KEY_TRACKER_DELEGATE = PREFIX + "tracker_delegate"
        private const val KEY_DEBUG_TRACKING_URL = PREFIX + "debug_tracking_url"
    }
}
