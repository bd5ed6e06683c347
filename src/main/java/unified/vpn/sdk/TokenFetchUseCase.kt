/*
 * Fetches a config token using the access secret, saves the response, and returns the token
 * string.
 */
package unified.vpn.sdk

import android.os.Bundle

/**
 * Get token worker
 *
 */
class TokenFetchUseCase internal constructor(
    private val tokenApi: PartnerApi,
    private val accessTokenProvider: AccessTokenProvider,
    private val configStorageRepository: ConfigStorageRepository
) {

    suspend fun load(previousToken: String?, headers: Map<String, String>?, extraParams: Bundle?): Result<String> {
        val secret = accessTokenProvider.provide()

        // An empty secret gives a successful empty token at once, with no API call and nothing
        // saved.
        if (secret.isEmpty()) {
            return Result.success("")
        }

        // A failed Result passes through unchanged. If saveTokenData throws, the exception escapes
        // load instead of becoming a failure.
        return tokenApi.configToken(secret, previousToken, headers, extraParams).map { response ->
            configStorageRepository.saveTokenData(response)
            response.token
        }
    }
}
