package unified.vpn.sdk

import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * One backend call: method, path of [PartnerApiContract.Endpoints], its fields and headers, and an
 * optional JSON body. Fields go in the query, or in a form body for a POST/PUT without JSON.
 */
internal class ApiRequest(
    val method: SdkNetworkLayer.RequestType,
    val path: String,
    val fields: Map<String, String?> = emptyMap(),
    val headers: Map<String, String> = emptyMap(),
    val json: String? = null
) {
    /**
     * Only a POST or PUT without JSON sends its fields as a form; with JSON, the fields go in the
     * query.
     */
    private val formBody: Boolean
        get() = json == null &&
            (method == SdkNetworkLayer.RequestType.POST || method == SdkNetworkLayer.RequestType.PUT)

    fun url(baseUrl: String): String {
        // A base ending in "/" plus a path starting with "/" gives one slash, not two. A malformed
        // result throws IllegalArgumentException.
        val builder = (baseUrl.trimEnd('/') + path).toHttpUrl().newBuilder()
        if (!formBody) {
            // Fields whose value is null are left out.
            fields.forEach { (key, value) -> if (value != null) builder.addQueryParameter(key, value) }
        }
        return builder.build().toString()
    }

    fun body(): SdkRequestBody? = when {
        json != null -> SdkRequestBody.create(json)
        formBody -> SdkRequestBody.create(fields)
        else -> null
    }

    override fun toString(): String = "$method $path"
}
