/*
 * Shared string constants for analytics reporting: the event names, the bundle keys that
 * ExternalTrackingData.toBundle writes, and the error-code values it assigns.
 */
package unified.vpn.sdk;

public interface ExternalReportingContract {

    /**
     * Event name used by ExternalTrackingData when no event name is given.
     */
    String EVENT_API = "api";

    String EVENT_AUTH = "auth";

    String KEY_API_ID = "api_id";

    String KEY_ACTION = "action";

    String KEY_ATTEMPT_ID = "attempt_id";

    String KEY_FAILED_DOMAINS = "failed_domains";

    String KEY_SUCCESS_DOMAIN = "success_domain";

    String KEY_SERVER_DOMAIN = "server_domain";

    String KEY_DURATION = "duration";

    String KEY_ENDPOINT = "endpoint";

    String KEY_STATUS_CODE = "status_code";

    String KEY_START_TS = "start_ts";

    String KEY_PROTOCOL = "protocol";

    String KEY_SERVER_PROTOCOL = "server_protocol";

    String KEY_PARTNER_CARRIER = "partner_carrier";

    String KEY_ERROR_MESSAGE = "error_message";

    String KEY_ERROR_CODE = "error_code";

    /**
     * toBundle writes "0" when no error was set, "1" for a PartnerApiException and "2" for any
     * other throwable.
     */
    String ERROR_CODE_CLIENT = "2";

    String ERROR_CODE_SERVER = "1";

    String ERROR_CODE_NONE = "0";


}
