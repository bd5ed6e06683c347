/*
 * Fetches config data from the partner API with a valid token, making at most three attempts.
 * Network errors stop the loop early.
 */
package unified.vpn.sdk

import android.os.Bundle
import java.net.HttpURLConnection

internal class ConfigDataLoaderUseCase(
    private val logger: Logger,
    private val validTokenUseCase: ValidTokenUseCase,
    private val partnerApi: PartnerApi,
) {

    suspend fun load(
        routing: Map<String, String>,
        extras: Bundle,
        headers: Map<String, String>
    ): ConfigDataResponse? {
        var retry = 0
        while (retry < 3) {
            try {
                val tokenResult = validTokenUseCase.refreshToken(extras)
                // A network failure returns null at once instead of using up the remaining
                // attempts.
                if (tokenResult.exceptionOrNull() is NetworkRelatedException) {
                    return null
                }
                val token = tokenResult.getOrNull().takeIf {
                    !it.isNullOrEmpty()
                } ?: return null
                val configCheckResult = partnerApi.configCheck(token, headers, routing, extras)
                val checkException = configCheckResult.exceptionOrNull()
                if (checkException is NetworkRelatedException) {
                    return null
                }
                // A 401 resets the cached token before the next attempt. The continue skips the
                // increment at the bottom, so this attempt counts only once. Three 401s in a row
                // end in null.
                if (checkException is PartnerApiException && checkException.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    validTokenUseCase.reset()
                    retry++
                    continue
                }
                // A non-null result is returned. Any other failure falls through to the bottom of
                // the loop and counts as an attempt.
                configCheckResult.getOrNull()?.let {
                    return it
                }
            } catch (th: Throwable) {
                logger.error(th)
            }
            retry++
        }
        return null
    }
}
