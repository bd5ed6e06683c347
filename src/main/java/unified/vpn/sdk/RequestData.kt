/*
 * Holds the request params and sections, which Gson serializes under the annotated names.
 */
package unified.vpn.sdk

import com.google.gson.annotations.SerializedName

data class RequestData(
    @SerializedName("params")
    val params: Map<String, String>,
    @SerializedName("sections")
    val sections: List<String>
) {
    /**
     * The keys are sorted, so {b=2, a=1} and {a=1, b=2} both give "a=1,b=2".
     */
    fun paramsHash(): String {
        return params.keys.sorted().joinToString(separator = ",") { key ->
            "$key=${params[key]}"
        }
    }
}
