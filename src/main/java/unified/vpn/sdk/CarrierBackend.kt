package unified.vpn.sdk

import android.os.Bundle
import bolts.Task

/**
 * A client's backend account: [PartnerApi] calls as tasks, with the access token and stored
 * credentials kept in their repositories. A call that needs a login fails with
 * [PartnerApiException.notAuthorized] when there is none.
 */
class CarrierBackend(
    private val accessTokenRepository: AccessTokenRepository,
    private val credentialsRepository: CredentialsRepository,
    private val partnerApi: PartnerApi,
    private val client: ClientInfo,
    private val eventBus: EventBus
) {

    /** Stores the new access token, drops credentials of an earlier login and posts [CarrierLoginEvent]. */
    fun login(method: AuthMethod, data: Bundle, params: Bundle): Task<User> =
        partnerApi.login(method, data, params).onSuccess { task ->
            val response = task.result
            // Stored before the login event is posted, so listeners already find the new token.
            accessTokenRepository.store(response.accessToken)
            // Credentials fetched under the previous login no longer belong to this one.
            credentialsRepository.reset()
            eventBus.post(CarrierLoginEvent(client.carrierId, params))
            User(response.subscriber)
        }

    fun currentUser(params: Bundle): Task<User> = withToken { partnerApi.currentUser(it, params) }

    /** Forgets the token and stored credentials, also when the backend cannot be told. */
    fun logout(params: Bundle): Task<Void> {
        val token = accessTokenRepository.accessToken
        // With no token there is nothing to end on the backend, so no request is made.
        val call: Task<*> = if (token.isEmpty()) Task.forResult(null) else partnerApi.logout(token, params)
        // continueWith runs on failure too, so both local resets always happen before any error
        // goes back.
        return call.continueWith<Void> { task ->
            accessTokenRepository.reset()
            credentialsRepository.reset()
            if (task.isFaulted) {
                // Local state is already cleared; the caller still gets the backend's error.
                throw task.error
            }
            null
        }
    }

    fun locations(type: ConnectionType, params: Bundle): Task<AvailableLocations> =
        withToken { partnerApi.locations(it, type, params) }

    fun purchase(productId: String, provider: String, params: Bundle): Task<CallbackData> =
        withToken { partnerApi.purchase(it, productId, provider, params) }

    fun deletePurchase(purchaseId: Int, params: Bundle): Task<CallbackData> =
        withToken { partnerApi.deletePurchase(it, purchaseId, params) }

    fun remainingTraffic(params: Bundle): Task<RemainingTraffic> =
        withToken { partnerApi.remainingTraffic(it, params) }

    /** The remote config answer; its body is the config JSON. */
    fun remoteConfig(params: Bundle): Task<CallbackData> = withToken { partnerApi.remoteConfig(it, params) }

    /** Server credentials for the request's location. */
    fun credentials(request: CredentialsRequest, params: Bundle): Task<PartnerApiCredentials> =
        withToken { partnerApi.credentials(it, request, params) }

    /**
     * An empty token means no login: the call fails at once, without a request.
     */
    private fun <T> withToken(call: (String) -> Task<T>): Task<T> {
        val token = accessTokenRepository.accessToken
        return if (token.isEmpty()) Task.forError(PartnerApiException.notAuthorized()) else call(token)
    }
}
