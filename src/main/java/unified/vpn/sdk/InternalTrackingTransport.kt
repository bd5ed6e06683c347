/*
 * Sends queued tracking events to the partner backend and tells the caller which ones can be
 * dropped from the queue. `upload` walks the batch on one blocking coroutine and picks a handler
 * by event name. Each handler decodes the JSON stored under `KEY_DATA` into a typed event. It then
 * looks up a `PartnerApi` and an `AccessTokenRepository` for that event's client through
 * `DepsLocator` and makes one API call.
 */
package unified.vpn.sdk

import com.google.gson.Gson
import kotlinx.coroutines.runBlocking

class InternalTrackingTransport : BaseTrackerTransport() {
    private suspend fun perfEvent(event: JsonEvent) {
        // Without `clientInfo` nothing is sent, but no exception is thrown, so `upload` still
        // marks the event for deletion.
        Gson().fromJson(event.properties[KEY_DATA].toString(), ConnectionTestEvent::class.java).apply {
            clientInfo?.let {
                // Only the API lookup passes `"protected" to true`; the token repository is looked
                // up by client alone.
                val provider: PartnerApi = DepsLocator.instance()
                    .provide(PartnerApi::class.java, mapOf("client" to it, "protected" to true))
                val tokenRepository: AccessTokenRepository = DepsLocator.instance()
                    .provide(AccessTokenRepository::class.java, mapOf("client" to it))
                provider.perf(tokenRepository.accessToken, this)
            }
        }
    }

    private suspend fun startOrErrorEvent(event: JsonEvent) {
        Gson().fromJson(event.properties[KEY_DATA].toString(), ConnectionErrorEvent::class.java).apply {
            clientInfo?.let { client ->
                val provider: PartnerApi = DepsLocator.instance()
                    .provide(PartnerApi::class.java, mapOf("client" to client, "protected" to true))
                val tokenRepository: AccessTokenRepository = DepsLocator.instance()
                    .provide(AccessTokenRepository::class.java, mapOf("client" to client))

                provider.reportError(tokenRepository.accessToken, this)
            }
        }
    }

    /**
     * An id goes into `deleteIds` only after its handler returns normally. A failed send is logged
     * and its id is left out, so it stays queued. Events with any other name are skipped and also
     * stay queued. The method returns true even when every send failed.
     */
    override fun upload(deleteIds: MutableList<String>, events: List<JsonEvent>): Boolean {
        runBlocking {
            events.forEach { event ->
                try {
                    when (event.event) {
                        ACTION_PERF -> {
                            perfEvent(event)
                            deleteIds.add(event.id)
                        }
                        ACTION_START_VPN -> {
                            startOrErrorEvent(event)
                            deleteIds.add(event.id)
                        }
                    }
                } catch (e: Throwable) {
                    LOGGER.error(e)
                }
            }
        }
        return true
    }

    companion object {

        const val ACTION_START_VPN = "start_vpn"
        const val ACTION_PERF = "perf"

        const val KEY_DATA = "internal_extra_data"
        const val KEY_ACTION = "internal_extra_action"

        const val VPN_NODE_PING = "node_ping"

        @Suppress("MagicNumber")
        const val ERROR_VERSION = 100

        internal val LOGGER = Logger.create("InternalReporting")
    }
}
