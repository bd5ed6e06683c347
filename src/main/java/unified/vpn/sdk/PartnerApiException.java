package unified.vpn.sdk;

import androidx.annotation.NonNull;

import java.net.HttpURLConnection;

/**
 * The backend's own error answer: its HTTP code and the result it named, such as NOT_AUTHORIZED.
 */
public class PartnerApiException extends VpnException {
    public static final String CODE_NOT_AUTHORIZED = "NOT_AUTHORIZED";
    /** The answer could not be read. */
    public static final String CODE_PARSE_EXCEPTION = "PARSE_EXCEPTION";

    private final int code;
    @NonNull
    private final String content;

    /**
     * code is the HTTP status, content the backend's result code such as NOT_AUTHORIZED, and
     * message the text getMessage returns.
     */
    public PartnerApiException(int code, @NonNull String content, @NonNull String message) {
        super(message);
        this.code = code;
        this.content = content;
    }

    /** What the backend answers a call that needs a login when there is none. */
    @NonNull
    public static PartnerApiException notAuthorized() {
        return new PartnerApiException(HttpURLConnection.HTTP_UNAUTHORIZED, CODE_NOT_AUTHORIZED, "Not logged in");
    }

    /** The HTTP status code of the answer. */
    public int getCode() {
        return code;
    }

    /** The backend's result code, e.g. {@link #CODE_NOT_AUTHORIZED}. */
    @NonNull
    public String getContent() {
        return content;
    }

    @NonNull
    @Override
    public String toString() {
        // The result code is included so logs can tell apart backend errors that share one HTTP
        // status.
        return "PartnerApiException{code=" + code + ", content='" + content + "', message='" + getMessage() + "'}";
    }
}
