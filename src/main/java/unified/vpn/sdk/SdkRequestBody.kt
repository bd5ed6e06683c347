/*
 * Describes a request body as JSON text, form fields or nothing. SdkNetworkLayer.toBody turns each
 * kind into an OkHttp body and drops null form values.
 */
package unified.vpn.sdk

sealed interface SdkRequestBody {
    data class JsonBody(val data: String) : SdkRequestBody

    data object Empty : SdkRequestBody

    data class FormBody(
        val fields: Map<String, String?>
    ) : SdkRequestBody

    companion object {
        @JvmStatic
        fun create(data: String): SdkRequestBody = JsonBody(data)

        @JvmStatic
        fun create(params: Map<String, String?>): SdkRequestBody = FormBody(params)

        @JvmStatic
        fun empty(): SdkRequestBody = Empty
    }
}
