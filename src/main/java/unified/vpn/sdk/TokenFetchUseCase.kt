package unified.vpn.sdk

import android.os.Bundle

/**
 * Get token worker
 *
 */
class TokenFetchUseCase internal constructor(
    private val tokenApi: PartnerApi,
    private val tokenRepository: AccessTokenProvider,
    private val configStorageRepository: ConfigStorageRepository
) {

    /**
     * Returns the token and stores the full response; an empty secret skips the network call.
     */
    suspend fun load(secondSource: String?, headers: Map<String, String>?, extraParams: Bundle?): Result<String> {
        val secret = tokenRepository.provide()

        if (secret.isEmpty()) {
            // An empty secret yields a successful empty token, not a failure.
            return Result.success("")
        }

        return tokenApi.configToken(secret, secondSource, headers, extraParams).map { response ->
            configStorageRepository.saveTokenData(response)
            response.token
        }
    }
}
