/*
 * Callback that receives either a result or a PartnerRequestException; EMPTY ignores both
 * outcomes, for callers that need no result.
 */
package unified.vpn.sdk

interface ApiCallback<T> {
    fun success(value: T)
    fun failure(e: PartnerRequestException)

    companion object {
        val EMPTY: ApiCallback<*> = object : ApiCallback<Any?> {
            override fun success(value: Any?) {
                // do nothing
            }

            override fun failure(e: PartnerRequestException) {
                // do nothing
            }
        }
    }
}
