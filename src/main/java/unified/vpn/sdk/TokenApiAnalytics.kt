/*
 * Builds analytics extenders for the config token API calls; the SDK later calls extend on each
 * one with the tracking data and that call's result, which may be null, and the extender fills the
 * tracking data in. The check and get extenders replace the tracking data's events with one
 * request and one response Bundle, each tagged with the endpoint as its source. The token extender
 * only appends a details extra. forTokenRequest stands apart: it copies a Bundle and adds why a
 * token is being requested. One shared Gson instance writes every JSON payload.
 */
package unified.vpn.sdk

import android.os.Bundle
import com.google.gson.Gson
import unified.vpn.sdk.TokenApiAnalyticsContract.Companion.ARG_CONFIGS
import unified.vpn.sdk.TokenApiAnalyticsContract.Companion.ARG_CONTENT
import unified.vpn.sdk.TokenApiAnalyticsContract.Companion.ARG_CREATE_TIME
import unified.vpn.sdk.TokenApiAnalyticsContract.Companion.ARG_DETAILS
import unified.vpn.sdk.TokenApiAnalyticsContract.Companion.ARG_ERROR
import unified.vpn.sdk.TokenApiAnalyticsContract.Companion.ARG_EXPIRE_TIME
import unified.vpn.sdk.TokenApiAnalyticsContract.Companion.ARG_IDS
import unified.vpn.sdk.TokenApiAnalyticsContract.Companion.ARG_REASON
import unified.vpn.sdk.TokenApiAnalyticsContract.Companion.ARG_RESPONSE
import unified.vpn.sdk.TokenApiAnalyticsContract.Companion.ARG_REVISION
import unified.vpn.sdk.TokenApiAnalyticsContract.Companion.ARG_SOURCE
import unified.vpn.sdk.TokenApiAnalyticsContract.Companion.ARG_TTL
import unified.vpn.sdk.TokenApiAnalyticsContract.Companion.ARG_VERSION
import unified.vpn.sdk.TokenApiAnalyticsContract.Companion.EVENT_REQUEST
import unified.vpn.sdk.TokenApiAnalyticsContract.Companion.EVENT_RESPONSE
import unified.vpn.sdk.TokenApiAnalyticsContract.Companion.REASON_ABSENT
import unified.vpn.sdk.TokenApiAnalyticsContract.Companion.REASON_EXPIRED
import unified.vpn.sdk.TokenApiAnalyticsContract.Companion.SOURCE_CHECK
import unified.vpn.sdk.TokenApiAnalyticsContract.Companion.SOURCE_GET

internal object TokenApiAnalytics {

    /**
     * The request parameters are captured here and serialized only when extend runs, next to
     * whatever check response it receives.
     */
    fun forCheck(requestParams: Map<String, Any>) =
        object : IAnalyticsExtender<ConfigDataResponse> {
            override fun extend(
                externalTrackingData: ExternalTrackingData,
                result: ConfigDataResponse?
            ) {
                applyCheck(requestParams, externalTrackingData, result)
            }
        }

    /**
     * section, version and meta are captured here and end up only in the request event's JSON,
     * keyed by the section name.
     */
    fun forGet(
        meta: ConfigSectionMeta?,
        section: String,
        version: String
    ) =
        object : IAnalyticsExtender<CallbackData> {
            override fun extend(
                externalTrackingData: ExternalTrackingData,
                result: CallbackData?
            ) {
                applyGet(section, version, meta, externalTrackingData, result)
            }
        }

    /**
     * Unlike the check and get extenders, this one leaves events untouched and only adds extras.
     */
    fun forToken() = object : IAnalyticsExtender<ConfigTokenResponse> {
        override fun extend(
            externalTrackingData: ExternalTrackingData,
            result: ConfigTokenResponse?
        ) {
            applyToken(externalTrackingData, result)
        }

    }

    /**
     * Returns a new Bundle and leaves the given one unchanged. All entries are copied, then reason
     * is set and overwrites any reason already there: absent when reason is null, and expired for
     * any non-null reason, even an empty one.
     */
    fun forTokenRequest(bundle: Bundle, reason: String?) = Bundle().apply {
        putAll(bundle)
        putString(ARG_REASON, if (reason == null) REASON_ABSENT else REASON_EXPIRED)
    }


    /**
     * Data track after success/failure attempt for validation configs
     *
     * @param requestParams content of the request
     * @param trackingData tracking for storing in service log
     */
    private fun applyCheck(
        requestParams: Map<String, @JvmSuppressWildcards Any?>,
        trackingData: ExternalTrackingData,
        response: ConfigDataResponse?
    ) {
        // Assigning events replaces any events the tracking data already held instead of merging
        // with them.
        trackingData.events = mapOf(
            EVENT_RESPONSE to Bundle().apply {
                putString(ARG_SOURCE, SOURCE_CHECK)
                putString(ARG_CONTENT,
                    gson.toJson(mapOf(
                        ARG_RESPONSE to mapOf(
                            ARG_CONFIGS to response?.configs?.mapValues {
                                    // Each config entry is reduced to its error, version and ids.
                                    // A default Gson drops null map values, so a null response is
                                    // written as {"response":{}}.
                                    entry ->
                                    mapOf(
                                        ARG_ERROR to entry.value.error,
                                        ARG_VERSION to entry.value.version,
                                        ARG_IDS to entry.value.ids
                                    )
                            },
                            ARG_TTL to response?.ttl,
                            ARG_REVISION to response?.revision
                        )
                    )))
            },

            EVENT_REQUEST to Bundle().apply {
                putString(ARG_SOURCE, SOURCE_CHECK)
                // Null values in requestParams are left out of this JSON in the same way.
                putString(ARG_CONTENT, gson.toJson(requestParams))
            }
        )
    }

    /**
     * Data track after success/failure attempt for get config
     *
     * @param meta Meta config data
     * @param trackingData tracking for storing in service log
     */
    private fun applyGet(
        section: String, version: String,
        meta: ConfigSectionMeta?,
        trackingData: ExternalTrackingData,
        callbackData: CallbackData?
    ) {
        val payload = Bundle()
        // For section "vpn", version "3" and a null meta, the request content is
        // {"configs":{"vpn":{"version":"3"}}}, because a null ids value is dropped.
        trackingData.events = mapOf(
            EVENT_REQUEST to Bundle().apply {
                putString(ARG_SOURCE, SOURCE_GET)
                putString(
                    ARG_CONTENT,
                    gson.toJson(
                        mapOf(
                            ARG_CONFIGS to mapOf(
                                section to mapOf(
                                    ARG_VERSION to version,
                                    ARG_IDS to meta?.ids
                                )
                            )
                        )
                    )
                )
            },
            EVENT_RESPONSE to Bundle().apply {
                // The response event records only its source and carries no content.
                putString(ARG_SOURCE, SOURCE_GET)
            }
        )
        trackingData.addExtras(payload)
    }

    /**
     * Data track after success/failure attempt for fetch token
     *
     * @param trackingData tracking for storing in service log
     */
    private fun applyToken(
        trackingData: ExternalTrackingData,
        response: ConfigTokenResponse?
    ) {
        val payload = Bundle()
        // Details are written only for a non-null response. Otherwise the payload stays empty but
        // is still passed to addExtras.
        if (response != null) {
            payload.putString(
                ARG_DETAILS,
                gson.toJson(
                    mapOf(
                        ARG_CREATE_TIME to response.creationTime,
                        ARG_EXPIRE_TIME to response.expireTime
                    )
                )
            )
        }
        trackingData.addExtras(payload)
    }

    private val gson = Gson()
}
