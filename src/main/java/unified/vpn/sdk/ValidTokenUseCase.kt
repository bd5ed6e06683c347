/*
 * Returns a usable token string by reusing the stored token while it is unexpired, and otherwise
 * fetching a new one and reading storage again.
 */
package unified.vpn.sdk

import android.os.Bundle

class ValidTokenUseCase(
    private val readTokenUseCase: ConfigTokenUseCase,
    private val tokenFetchUseCase: TokenFetchUseCase
) {

    fun reset() {
        readTokenUseCase.reset()
    }

    suspend fun refreshToken(bundle: Bundle?): Result<String> {
        val token = readTokenUseCase.read()
        if (token != null && !token.isExpired()) {
            return Result.success(token.token)
        }
        // Fetch a fresh token, then re-read the stored one
        return kotlin.runCatching {
            // A failed fetch throws here, so runCatching returns a failure result; if the re-read
            // finds no token, the result is an empty string.
            tokenFetchUseCase.load(previousToken = token?.token, emptyMap(), bundle).getOrThrow()
            readTokenUseCase.read()?.token.orEmpty()
        }
    }
}
