package unified.vpn.sdk

/**
 * Adds call-specific analytics to a backend call's tracking data once its result (null on failure)
 * is known.
 */
interface IAnalyticsExtender<T> {
    /**
     * Called for both outcomes, so result must be checked for null before use.
     */
    fun extend(externalTrackingData: ExternalTrackingData, result: T?)
}
