/*
 * Builds each backend request as an ApiRequest holding a method, an endpoint and fields. Each
 * request gets ExternalTrackingData with its path, the caller's extras and the carrier id, and
 * goes to sdkApi.call with a converter. The converter is check, which rejects non-success answers,
 * or read, which also deserializes the body into the requested class. Task-returning calls hand
 * back the Bolts task directly. The suspend config and report calls wait on the same tasks through
 * the private await extension, and the three config calls catch failures into a Result.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Bundle
import bolts.Task
import com.google.gson.annotations.SerializedName
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import unified.vpn.sdk.PartnerApiContract.Endpoints
import unified.vpn.sdk.PartnerApiContract.Fields
import unified.vpn.sdk.SdkNetworkLayer.RequestType

/**
 * The backend's calls: each one a request to a path of [PartnerApiContract] with its fields, sent
 * through [SdkApi]. An answer whose result is not a success is a [PartnerApiException].
 */
class PartnerApi(
    private val context: Context,
    private val sdkApi: SdkApi,
    private val parser: JsonParser,
    private val client: ClientInfo,
    private val appVersion: String,
    private val sdkVersion: String,
    private val deviceIdProvider: DeviceIDProvider,
    private val celpher: PartnerCelpher
) {

    /**
     * Device info fields go in first, then the fixed login fields, then every entry of data. A
     * data key equal to an earlier field name replaces that field, and each data value is sent as
     * its toString or null.
     */
    fun login(method: AuthMethod, data: Bundle, params: Bundle): Task<LoginResponse> {
        val fields = HashMap<String, String?>()
        fields.putAll(
            DeviceInfo.from(context, deviceIdProvider)
                .asMap(method.deviceId, client.carrierId, client.isClearDeviceId)
        )
        fields[Fields.AUTH_METHOD] = method.type
        fields[Fields.ACCESS_TOKEN] = method.accessToken
        fields[Fields.CARRIER_ID] = client.carrierId
        fields[Fields.APP_VERSION] = appVersion
        fields[Fields.SDK_VERSION] = sdkVersion
        // Signatures are joined with commas, e.g. two signatures a and b give "a,b".
        fields[Fields.APP_SIGNATURE] = celpher.signatures.joinToString(",")
        for (key in data.keySet()) {
            fields[key] = data.get(key)?.toString()
        }
        return parsed(ApiRequest(RequestType.POST, Endpoints.USER_LOGIN, fields), params, LoginResponse::class.java)
    }

    fun currentUser(token: String, params: Bundle): Task<User> =
        parsed(ApiRequest(RequestType.GET, Endpoints.USER_CURRENT, auth(token)), params, User::class.java)

    fun logout(token: String, params: Bundle): Task<CallbackData> =
        checked(ApiRequest(RequestType.POST, Endpoints.USER_LOGOUT, auth(token)), params)

    fun locations(token: String, type: ConnectionType, params: Bundle): Task<AvailableLocations> =
        parsed(
            ApiRequest(RequestType.GET, Endpoints.USER_LOCATION, auth(token) + (Fields.TYPE to type.name)),
            params,
            AvailableLocations::class.java
        )

    /**
     * Starts from the access token, then adds request.extras, then the fixed fields, so a fixed
     * field overrides an extra of the same name.
     */
    fun credentials(token: String, request: CredentialsRequest, params: Bundle): Task<PartnerApiCredentials> {
        val fields = HashMap<String, String?>(auth(token))
        fields.putAll(request.extras)
        fields[Fields.TYPE] = request.connectionType.name
        fields[Fields.LOCATION] = request.location
        fields[Fields.PROXY_LOCATION] = request.locationProxy
        fields[Fields.LOCATION_PROFILE] = request.locationProfile
        fields[Fields.CONFIG_VERSION] = request.configVersion
        fields[Fields.NODE_USER_DNS] = request.userDns
        fields[Fields.NODE_CUSTOM_DNS] = request.customDns
        // The Boolean is sent as the text "true" or "false".
        fields[Fields.HYDRA_ROUTES] = request.isHydraRoutes.toString()
        fields[Fields.DEVICE_TYPE] = "android"
        return parsed(ApiRequest(RequestType.GET, Endpoints.USER_PROVIDE, fields), params, PartnerApiCredentials::class.java)
    }

    fun purchase(token: String, productId: String, provider: String, params: Bundle): Task<CallbackData> =
        checked(
            ApiRequest(
                RequestType.POST,
                Endpoints.USER_PURCHASE,
                auth(token) + mapOf(Fields.TOKEN to productId, Fields.TYPE to provider)
            ),
            params
        )

    /**
     * Shares the purchase endpoint; the DELETE method and the purchase id field tell the two calls
     * apart.
     */
    fun deletePurchase(token: String, purchaseId: Int, params: Bundle): Task<CallbackData> =
        checked(
            ApiRequest(RequestType.DELETE, Endpoints.USER_PURCHASE, auth(token) + (Fields.PURCHASE_ID to purchaseId.toString())),
            params
        )

    fun remainingTraffic(token: String, params: Bundle): Task<RemainingTraffic> =
        parsed(
            ApiRequest(RequestType.GET, Endpoints.USER_REMAINING_TRAFFIC, auth(token)),
            params,
            RemainingTraffic::class.java
        )

    /** The remote config answer as it is; its body is the config JSON. */
    fun remoteConfig(token: String, params: Bundle): Task<CallbackData> =
        checked(
            ApiRequest(RequestType.GET, Endpoints.USER_REMOTE_CONFIG, auth(token) + (Fields.CARRIER_ID to client.carrierId)),
            params
        )

    /** A config token for the access token [secret]; [previousToken] is the expired one, if any. */
    suspend fun configToken(
        secret: String,
        previousToken: String?,
        headers: Map<String, String>?,
        extras: Bundle?
    ): Result<ConfigTokenResponse> = runCatching {
        // A null previousToken puts a null value under the token field, and null headers become an
        // empty map.
        val request = ApiRequest(
            RequestType.POST,
            Endpoints.CONFIG_TOKEN,
            mapOf(Fields.ACCESS_TOKEN to secret, Fields.TOKEN to previousToken),
            headers.orEmpty()
        )
        // Analytics for the token request are built from extras, or from an empty Bundle when
        // extras is null.
        val tracking = tracking(request, TokenApiAnalytics.forTokenRequest(extras ?: Bundle(), previousToken))
        sdkApi.call(request, tracking, TokenApiAnalytics.forToken()) {
            read(request, tracking, it, ConfigTokenResponse::class.java)
        }.await()
    }

    /** Asks which of [configs] (section to stored version) changed for the request [params]. */
    internal suspend fun configCheck(
        token: String,
        configs: Map<String, String>,
        params: Map<String, String>,
        extras: Bundle
    ): Result<ConfigDataResponse> = runCatching {
        // Sent as a JSON body of two objects, configs and params. The token goes in a Bearer
        // header here, not in an access token field.
        val content = mapOf(Fields.ARG_CONFIGS to configs, Fields.ARG_PARAMS to params)
        val request = ApiRequest(
            RequestType.POST,
            Endpoints.CONFIG_CHECK,
            headers = bearer(token),
            json = parser.serialize(content)
        )
        val tracking = tracking(request, extras)
        sdkApi.call(request, tracking, TokenApiAnalytics.forCheck(content)) {
            read(request, tracking, it, ConfigDataResponse::class.java)
        }.await()
    }

    /** The content of [section] at [version]. */
    internal suspend fun configGet(
        meta: ConfigSectionMeta?,
        section: String?,
        version: String?,
        extras: Bundle?
    ): Result<SectionListResponse> = runCatching {
        // The section is appended straight to the CONFIG_GET path, so a null section adds nothing.
        // The version travels as a field.
        val request = ApiRequest(
            RequestType.GET,
            Endpoints.CONFIG_GET + section.orEmpty(),
            mapOf(TokenApiAnalyticsContract.ARG_VERSION to version)
        )
        val tracking = tracking(request, extras)
        // Only check validates this answer, and the result is the answer's body.
        sdkApi.call(request, tracking, TokenApiAnalytics.forGet(meta, section.orEmpty(), version.orEmpty())) {
            check(request, tracking, it)
        }.await().body
    }

    suspend fun perf(token: String, event: ConnectionTestEvent) {
        report(Endpoints.USER_PERF, token, parser.serialize(event))
    }

    suspend fun reportError(token: String, event: ConnectionErrorEvent) {
        report(Endpoints.USER_HYDRA_ERROR, token, parser.serialize(event))
    }

    /**
     * A null JSON becomes the empty object "{}". report has no runCatching, so a failed request
     * throws out of perf and reportError.
     */
    private suspend fun report(path: String, token: String, json: String?) {
        val request = ApiRequest(RequestType.POST, path, auth(token), json = json ?: "{}")
        checked(request, Bundle()).await()
    }

    private fun auth(token: String): Map<String, String?> = mapOf(Fields.ACCESS_TOKEN to token)

    private fun bearer(token: String): Map<String, String> = mapOf(Fields.AUTH_HEADER to "Bearer $token")

    /**
     * Each request's tracking carries its path and the carrier id, and a null extras becomes an
     * empty Bundle.
     */
    private fun tracking(request: ApiRequest, extras: Bundle?): ExternalTrackingData =
        ExternalTrackingData(request.path, extras ?: Bundle()).apply { setPartnerCarrier(client.carrierId) }

    private fun checked(request: ApiRequest, params: Bundle): Task<CallbackData> {
        val tracking = tracking(request, params)
        return sdkApi.call(request, tracking, null) { check(request, tracking, it) }
    }

    private fun <T> parsed(request: ApiRequest, params: Bundle, cls: Class<T>): Task<T> {
        val tracking = tracking(request, params)
        return sdkApi.call(request, tracking, null) { read(request, tracking, it, cls) }
    }

    /** The answer itself when it is a success: a 2xx code and, if it names one, a success result. */
    private fun check(request: ApiRequest, tracking: ExternalTrackingData, data: CallbackData): CallbackData {
        // A body that does not parse, or that has no result, gives null here, and that alone does
        // not fail the answer.
        val result = try {
            parser.deserialize(data.body, ApiResult::class.java)?.result
        } catch (e: Exception) {
            null
        }
        // E.g. code 200 with no result passes. Code 200 with a result outside SUCCESS_RESPONSES
        // fails with that result as its code. Code 500 with no result fails with "HTTP_500".
        if (data.httpCode !in 200..299 || (result != null && result !in PartnerApiContract.SUCCESS_RESPONSES)) {
            throw PartnerApiException(
                data.httpCode,
                result ?: "HTTP_${data.httpCode}",
                ExceptionUtils.createMessage(request, data.httpCode, data.body, tracking.successDomain)
            )
        }
        return data
    }

    private fun <T> read(request: ApiRequest, tracking: ExternalTrackingData, data: CallbackData, cls: Class<T>): T {
        // check runs first, so an error answer is reported with its own result code rather than as
        // a parse failure.
        check(request, tracking, data)
        val value = try {
            parser.deserialize(data.body, cls)
        } catch (e: Exception) {
            null
        }
        // A deserialize that throws and one that returns null both end as CODE_PARSE_EXCEPTION,
        // and the HTTP code is kept.
        return value ?: throw PartnerApiException(
            data.httpCode,
            PartnerApiException.CODE_PARSE_EXCEPTION,
            ExceptionUtils.createMessage(request, data.httpCode, data.body, tracking.successDomain)
        )
    }

    /**
     * Reads only the result field of a body, for check's success test.
     */
    private class ApiResult(@SerializedName("result") val result: String?)

    /**
     * Bridges a Bolts task into a coroutine: a faulted task rethrows its error, a cancelled one
     * cancels the coroutine, and otherwise the task result resumes it. The continuation returns
     * null because it builds a Void task.
     */
    private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
        continueWith<Void> {
            when {
                it.isFaulted -> cont.resumeWithException(it.error)
                it.isCancelled -> cont.cancel()
                else -> cont.resume(it.result)
            }
            null
        }
    }
}
