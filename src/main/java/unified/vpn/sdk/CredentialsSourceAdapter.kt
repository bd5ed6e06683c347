/*
 * Sends credential, start-argument, preload, cancel and reporting requests to
 * CredentialsContentProvider through ContentResolver.call, with the method name as the command and
 * a Bundle as the argument. Replies go through LargeBundleHandler.receiveLargeBundle before
 * anything is read from them. loadCredentials turns the provider's "response" parcelable into
 * VpnServiceCredentials with extra tracking keys, or throws the "exception" the provider put in
 * the reply. storeStartArguments and loadStartArguments save and read back VpnStartArguments
 * through the same provider.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Bundle

class CredentialsSourceAdapter(private val context: Context) {

    private val largeBundleHandler = LargeBundleHandler(context)

    @Throws(VpnException::class)
    fun loadCredentials(
        virtualLocation: String,
        reason: String,
        connectionAttemptId: ConnectionAttemptId,
        appPolicy: AppPolicy,
        extra: Bundle,
        fromStored: Boolean,
    ): VpnServiceCredentials {
        // Copies extra so the caller's bundle stays unchanged; virtualLocation and
        // connectionAttemptId replace any keys of the same name in it.
        val query = Bundle(extra).apply {
            putString("virtualLocation", virtualLocation)
            putParcelable("connectionAttemptId", connectionAttemptId)
        }

        // A single provider call serves both paths; fromStored only switches the method name
        // between get_credentials and load_credentials.
        val result = context.contentResolver.call(
            CredentialsContentProvider.getContentProviderUri(context),
            if (fromStored) "get_credentials" else "load_credentials",
            null, query
        )

        // A null from receiveLargeBundle means there is no usable reply, and it is thrown as
        // NoCredsSourceException.returnNull().
        val resultBundle = largeBundleHandler.receiveLargeBundle(result)
            ?: throw NoCredsSourceException.returnNull()
        // Set before reading so parcelables of SDK classes are unpacked with this class loader.
        resultBundle.classLoader = CredentialsSourceAdapter::class.java.classLoader

        val response = resultBundle.getParcelableCompat(
            "response",
            CredentialsResponse::class.java
        )

        if (response != null) {
            val creds = VpnServiceCredentials(
                appPolicy,
                response.vpnParams,
                response.config,
                response.connectionTimeout,
                response.customParams,
                connectionAttemptId,
                response.trackingData,
                response.domainMap,
                response.pkiCert,
                reason,
                response.userName,
                response.password,
                response.firstServerIp
            )
            // reason is always overwritten, but vl_code and parent_caid are only filled when the
            // provider left them unset; with no vl_code, a virtualLocation of "" gives "OPT" and
            // "us" gives "us".
            creds.trackingData.putString("reason", reason)
            if (!creds.trackingData.containsKey("vl_code")) {
                if (virtualLocation.isNotEmpty()) {
                    creds.trackingData.putString("vl_code", virtualLocation)
                } else {
                    creds.trackingData.putString(
                        "vl_code",
                        "OPT"
                    )
                }
            }
            // If extra has no parent_caid, getString returns null and null is stored under the
            // key.
            if (!creds.trackingData.containsKey("parent_caid")) {
                creds.trackingData.putString(
                    "parent_caid",
                    extra.getString("parent_caid")
                )
            }
            return creds
        } else {
            // With neither a response nor an exception, returnEmpty() supplies the error; a
            // VpnException is rethrown as it is, and any other Throwable is wrapped in
            // CredentialsLoadException.
            val error = resultBundle.getSerializableCompat("exception", Throwable::class.java)
                ?: NoCredsSourceException.returnEmpty()
            when (error) {
                is VpnException -> throw error
                else -> throw CredentialsLoadException(error)
            }
        }
    }

    fun loadStartArguments(): VpnStartArguments? {
        val result = context.contentResolver.call(
            CredentialsContentProvider.getContentProviderUri(context),
            "load_start_params", null, Bundle()
        )
        val bundle = largeBundleHandler.receiveLargeBundle(result)
        // Returns null when no reply bundle came back; otherwise returns the "response"
        // parcelable, which can itself be null.
        return if (bundle == null) {
            null
        } else {
            bundle.classLoader = CredentialsSourceAdapter::class.java.classLoader
            bundle.getParcelableCompat("response", VpnStartArguments::class.java)
        }
    }

    fun storeStartArguments(arguments: VpnStartArguments?) {
        context.contentResolver.call(
            CredentialsContentProvider.getContentProviderUri(context),
            "store_start_params", null, Bundle().apply {
                // arguments can be null, and it is passed on as it is under start_params.
                putParcelable("start_params", arguments)
            })
    }

    fun preloadCredentials(virtualLocation: String, extra: Bundle) {
        val query = Bundle(extra).apply {
            putString("virtualLocation", virtualLocation)
        }
        // The provider's reply is ignored here and in cancelLoad.
        context.contentResolver.call(
            CredentialsContentProvider.getContentProviderUri(context),
            "preload_credentials", null, query
        )
    }

    fun cancelLoad() {
        context.contentResolver.call(
            CredentialsContentProvider.getContentProviderUri(context),
            "cancel_credentials", null, Bundle.EMPTY
        )
    }

    /**
     * Sends e and extra to the provider, with extra both merged into the query and nested under
     * start_params, then returns what addTrackingParamsToException builds from e and the returned
     * params.
     */
    fun getReportingParams(extra: Bundle, e: Exception?): Exception {
        val query = Bundle(extra)
            .apply {
                putSerializable("exception", e)
                putParcelable("start_params", extra)
            }
        val res = context.contentResolver.call(
            CredentialsContentProvider.getContentProviderUri(context),
            "reporting_params", null, query
        )
        val params = largeBundleHandler.receiveLargeBundle(res)
        return VpnException.addTrackingParamsToException(e, params)
    }
}
