/*
 * Runs one backend request against the rotator's URLs, with up to one attempt per configured URL.
 * A single tracking object is filled across all attempts: it collects each failed domain and, on
 * success, the winning domain, status code and api id. When the call ends, the tracking object
 * takes the error, if any, is extended, and is sent as one BackendEvent per event name.
 */
package unified.vpn.sdk

import bolts.Task
import bolts.TaskCompletionSource

/**
 * Sends backend calls through [SdkNetworkLayer] to the rotator's current backend URL, moves on to
 * the next URL after a network failure, and tracks every call.
 */
class SdkApi internal constructor(
    private val networkLayer: SdkNetworkLayer,
    private val urlRotator: UrlRotator,
    private val retryService: RetryService,
    private val tracker: Tracker
) {

    /**
     * Runs the call off the calling thread; [parse] turns the answer into the result (or throws),
     * [extender] adds its analytics before the call's events are tracked.
     */
    internal fun <T> call(
        request: ApiRequest,
        tracking: ExternalTrackingData,
        extender: IAnalyticsExtender<T>?,
        parse: (CallbackData) -> T
    ): Task<T> {
        return Task.forResult<Void>(null).continueWithTask({
            // One attempt per known URL, but at least one: with 3 URLs a call tries up to 3 times,
            // and with an empty rotator it still tries once.
            val attempts = maxOf(1, urlRotator.size())
            // Only PartnerRequestException is retried; any other error ends the call at once.
            retryService.retry(attempts, { it is PartnerRequestException }) { send(request, tracking) }
        }, Task.BACKGROUND_EXECUTOR).continueWith { task ->
            var error: Exception? = task.error
            var result: T? = null
            if (error == null) {
                try {
                    result = parse(task.result)
                } catch (e: Exception) {
                    error = e
                }
            }
            // A parse error counts as the call's error for tracking and for the returned task.
            // Tracking runs before the rethrow, so failed calls are tracked too.
            error?.let { tracking.setError(it) }
            track(tracking, extender, result)
            if (error != null) {
                throw error
            }
            @Suppress("UNCHECKED_CAST")
            result as T
        }
    }

    /**
     * Any exception from the extender or the tracker is only logged, so tracking cannot change the
     * call's result.
     */
    private fun <T> track(tracking: ExternalTrackingData, extender: IAnalyticsExtender<T>?, result: T?) {
        try {
            extender?.extend(tracking, result)
            for (eventName in tracking.events.keys) {
                tracker.track(BackendEvent(eventName, tracking.toBundle(eventName)))
            }
        } catch (e: Exception) {
            LOGGER.error(e)
        }
    }

    private fun send(request: ApiRequest, tracking: ExternalTrackingData): Task<CallbackData> {
        val baseUrl = urlRotator.provide()
            ?: return Task.forError(PartnerRequestException.unexpected(IllegalStateException("No backend url")))
        val url = try {
            request.url(baseUrl)
        } catch (e: IllegalArgumentException) {
            // A base URL that the request cannot be built on is marked as failed. The error,
            // wrapped as PartnerRequestException, is accepted by the retry policy, so another
            // attempt follows while attempts remain.
            urlRotator.failure(baseUrl, e)
            return Task.forError(PartnerRequestException.unexpected(e))
        }
        val source = TaskCompletionSource<CallbackData>()
        networkLayer.genericRequest(
            request.method,
            url,
            request.body(),
            request.headers,
            object : ApiCallback<CallbackData> {
                override fun success(value: CallbackData) {
                    urlRotator.success(baseUrl)
                    tracking.setSuccessDomain(baseUrl)
                    tracking.setStatusCode(value.httpCode)
                    tracking.setApiId(value.apiId)
                    source.setResult(value)
                }

                override fun failure(e: PartnerRequestException) {
                    urlRotator.failure(baseUrl, e)
                    tracking.addFailedDomain(baseUrl)
                    source.setError(e)
                }
            })
        return source.task
    }

    companion object {
        private val LOGGER = Logger.create("SdkApi")
    }
}
