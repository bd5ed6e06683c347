/*
 * Builds VPN start arguments and stores or loads them through a CredentialsSourceAdapter, making
 * sure the extra bundle always carries a "parent_caid". A manual start records its own attempt id
 * as the parent. Any other start reuses the parent id from the previously stored arguments. If
 * nothing is stored, or the stored extra lacks the key, it falls back to the current attempt id.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Bundle
import bolts.Task

class StartArgumentsHelper(context: Context) {

    private val credentialsSourceAdapter = CredentialsSourceAdapter(context)

    fun buildVpnStartArguments(
        virtualLocation: String,
        @TrackingConstants.GprReason reason: String,
        appPolicy: AppPolicy,
        extra: Bundle,
        connectionAttemptId: ConnectionAttemptId
    ): VpnStartArguments {
        // Works on a copy so that adding "parent_caid" leaves the caller's bundle unchanged.
        val safeExtra = Bundle(extra)
        if (reason.isReasonManual()) {
            safeExtra.putString(
                "parent_caid",
                connectionAttemptId.id
            )
        } else {
            // Non-manual starts inherit the parent id from the stored arguments, so later attempts
            // share the id of the manual start.
            loadStartArguments()?.let {
                if (it.extra.containsKey("parent_caid")) {
                    val parentId = it.extra.getString("parent_caid")
                    safeExtra.putString("parent_caid", parentId)
                }
            }
        }
        // Fallback for a first non-manual start with nothing stored; a manual start already set
        // the key above.
        if (!safeExtra.containsKey("parent_caid")) {
            safeExtra.putString("parent_caid", connectionAttemptId.id)
        }

        return VpnStartArguments.newBuilder()
            .setVirtualLocation(virtualLocation)
            .setReason(reason)
            .setAppPolicy(appPolicy)
            .setExtra(safeExtra)
            .build()
    }

    fun loadStartArguments(): VpnStartArguments? {
        return credentialsSourceAdapter.loadStartArguments()
    }

    fun loadStartArgumentsTask(): Task<VpnStartArguments?> {
        // Runs the storage read on a background thread and returns a Task.
        return Task.callInBackground { loadStartArguments() }
    }

    fun storeStartArguments(vpnStartArguments: VpnStartArguments?) {
        // A null argument is ignored, so the previously stored arguments stay in place.
        if (vpnStartArguments != null) {
            credentialsSourceAdapter.storeStartArguments(vpnStartArguments)
        }
    }

    /**
     * Only these four reason strings count as manual; any other string takes the inherit path.
     */
    private fun String.isReasonManual(): Boolean {
        return this == TrackingConstants.GprReasons.M_UI || this == "m_tray" ||
            this == TrackingConstants.GprReasons.M_SYSTEM || this == TrackingConstants.GprReasons.M_OTHER
    }
}
