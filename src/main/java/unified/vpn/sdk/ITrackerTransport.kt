package unified.vpn.sdk

/**
 * Uploads a tracker's stored events; the ids added to [deleteIds] are removed from storage when
 * it returns true.
 */
interface ITrackerTransport {
    /**
     * The list is filled in by this call, so callers must pass a mutable one.
     */
    fun upload(deleteIds: MutableList<String>, events: List<JsonEvent>): Boolean
}
