/*
 * Gathers the details of one API call attempt: action, attempt id, failed and successful domains,
 * status code, error and extra keys. It flattens them into one analytics Bundle through toBundle.
 * The start time is taken in the constructor, so toBundle reports the elapsed time. Several
 * setters keep the first known value. The server domain comes from the first usable failed or
 * successful domain, only the first error is kept, and a nonzero status code is not overwritten by
 * zero. In toBundle the chosen event's bundle and then the extras are layered over the computed
 * keys, so extras win any key clash.
 */
package unified.vpn.sdk;

import static unified.vpn.sdk.ExternalReportingContract.*;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ExternalTrackingData {
    @NonNull
    private final Bundle extras = new Bundle();

    /**
     * A set, so a domain that fails repeatedly is listed once; the bundle list follows HashSet
     * iteration order, not insertion order.
     */
    final Set<String> failedDomains;

    @NonNull
    String successDomain;

    @NonNull
    final String action;

    @NonNull
    final String attempt;

    /**
     * Wall-clock milliseconds, used both as start_ts and as the base for duration.
     */
    final long startTime;

    @NonNull
    String endPoint;

    @NonNull
    String serverDomain;

    @Nullable
    String apiId;

    @NonNull
    String partnerCarrier;

    @Nullable
    String errorMessage;

    /**
     * Zero means no status seen yet; see setStatusCode.
     */
    long statusCode = 0;

    @Nullable
    private Throwable error;

    /**
     * Maps an event name to extra keys merged by toBundle for that name.
     */
    @NonNull
    private Map<String, Bundle> events;


    public ExternalTrackingData(@Nullable String eventName,@NonNull String action, @NonNull String attempt, @NonNull Bundle extras) {
        this.extras.putAll(extras);
        this.failedDomains = new HashSet<>();
        this.successDomain = "";
        this.action = action;
        this.attempt = attempt;
        this.startTime = System.currentTimeMillis();
        this.endPoint = action;
        this.serverDomain = "";
        this.partnerCarrier = "";
        this. events = new HashMap<>();
        // A null event name falls back to EVENT_API, so the map always holds one entry.
        if (eventName == null) {
            this.events.put(EVENT_API, new Bundle());
        } else {
            this.events.put(eventName, new Bundle());
        }
        this.error = null;
    }
    public ExternalTrackingData(@NonNull String action, @NonNull Bundle extras) {
        // Each instance built this way gets a new random attempt id.
        this(EVENT_API, action, UUID.randomUUID().toString(), extras);
    }
    public ExternalTrackingData(@NonNull String action, @NonNull String attempt, @NonNull Bundle extras) {
        this(EVENT_API, action, attempt, extras);
    }

    @NonNull
    private String toAnalyticsMessage(@NonNull Throwable e) {
        // The cause is preferred when present, and class name and message are joined with no
        // separator, for example "java.io.IOExceptiontimeout".
        Throwable cause = e.getCause();
        if (cause != null) {
            return cause.getClass().getName() + cause.getMessage();
        }
        return e.getClass().getName() + e.getMessage();
    }

    public void addExtra(@NonNull String key, @NonNull String value) {
        this.extras.putString(key, value);
    }

    public void addExtras(@NonNull Bundle data) {
        this.extras.putAll(data);
    }


    public void addFailedDomain(@NonNull String domain) {
        this.failedDomains.add(domain);
        if (TextUtils.isEmpty(this.serverDomain)) {
            // Derives serverDomain from the failed domain while none is known yet.
            this.serverDomain = Uri.parse(domain).getHost();
        }
    }

    @NonNull
    public Map<String, Bundle> getEvents() {
        return events;
    }

    public void setApiId(@Nullable String apiId) {
        this.apiId = apiId;
    }


    public void setEndPoint(@NonNull String endPoint) {
        this.endPoint = endPoint;
    }

    public void setError(@NonNull Throwable error) {
        // Only the first error is kept, since toAnalyticsMessage always yields a non-empty message
        // that blocks later calls.
        if (TextUtils.isEmpty(this.errorMessage)) {
            this.errorMessage = toAnalyticsMessage(error);
            this.error = error;
        }
    }

    public void setEvents(@NonNull Map<String, Bundle> events) {
        this.events = events;
    }

    public void setPartnerCarrier(@NonNull String partnerCarrier) {
        this.partnerCarrier = partnerCarrier;
    }

    public void setServerDomain(@NonNull String schemaHost) {
        this.serverDomain = Uri.parse(schemaHost).getHost();
    }

    public void setStatusCode(int statusCode) {
        // Trace: 0 then 500 stores 500, 500 then 0 keeps 500, and 500 then 404 stores 404.
        if (this.statusCode == 0 || statusCode != 0L) {
            this.statusCode = statusCode;
        }
    }

    public void setSuccessDomain(@NonNull String successDomain) {
        // The full value is kept as successDomain while serverDomain gets only its host.
        this.successDomain = successDomain;
        if (TextUtils.isEmpty(this.serverDomain)) {
            this.serverDomain = Uri.parse(successDomain).getHost();
        }
    }

    @NonNull
    public Bundle toBundle(@NonNull String eventName) {
        final long timestamp = System.currentTimeMillis();
        final long duration = timestamp - this.startTime;

        final Bundle bundle = new Bundle();
        bundle.putString(KEY_ACTION, this.action);
        // An attempt_id supplied in extras takes precedence, since extras are added last in any
        // case.
        if (!this.extras.containsKey(KEY_ATTEMPT_ID)) {
            bundle.putString(KEY_ATTEMPT_ID, this.attempt);
        }
        bundle.putStringArrayList(KEY_FAILED_DOMAINS, new ArrayList<>(failedDomains));
        bundle.putString(KEY_SUCCESS_DOMAIN, this.successDomain);
        bundle.putString(KEY_SERVER_DOMAIN,this.serverDomain);

        bundle.putString(KEY_DURATION, String.valueOf(duration));
        bundle.putString(KEY_ENDPOINT, this.endPoint);
        bundle.putString(KEY_STATUS_CODE, String.valueOf(this.statusCode));
        bundle.putString(KEY_START_TS, String.valueOf(this.startTime));
        // apiId and errorMessage may be null and are then stored as null values under their keys.
        bundle.putString(KEY_API_ID, this.apiId);
        bundle.putString(KEY_PARTNER_CARRIER, this.partnerCarrier);

        bundle.putString(KEY_ERROR_MESSAGE, this.errorMessage);
        if(this.error == null) {
            bundle.putString(KEY_ERROR_CODE, ERROR_CODE_NONE);
        } else if (this.error instanceof PartnerApiException) {
            bundle.putString(KEY_ERROR_CODE, ERROR_CODE_SERVER);
        } else {
            bundle.putString(KEY_ERROR_CODE, ERROR_CODE_CLIENT);
        }
        // An event name absent from the map adds nothing beyond the computed keys.
        Bundle bundleEvent = this.events.get(eventName);
        if (bundleEvent != null) {
            bundle.putAll(bundleEvent);
        }
        // Extras go in last, so they override any computed or event key with the same name.
        bundle.putAll(this.extras);
        return bundle;
    }
}
