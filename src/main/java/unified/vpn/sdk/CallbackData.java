package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

/**
 * Immutable, serializable holder for an HTTP response body, status code and optional apiId, read
 * through GenericHttpResponse and the getters.
 */
public class CallbackData implements  Serializable, GenericHttpResponse {

    @NonNull
    private final String body;

    private final int httpCode;

    @Nullable
    private final String apiId;

    public CallbackData(@NonNull String body, int httpCode) {
        // Without an apiId the field is null, so getApiId callers must handle null.
        this(body, httpCode, null);
    }

    public CallbackData(@NonNull String body,
                        int httpCode,
                        @Nullable String apiId
    ) {
        this.body = body;
        this.httpCode = httpCode;
        this.apiId = apiId;
    }

    @Nullable
    public String getApiId() {
        return apiId;
    }

    @NonNull
    public String getBody() {
        return body;
    }

    @Override
    public int getHttpCode() {
        return httpCode;
    }

    @Override
    @NonNull
    public String toString() {
        // The whole body is included, so logging this object prints the full response text.
        return "CallbackData{" +
                "body='" + body + '\'' +
                ", httpCode=" + httpCode +
                ", apiId=" + apiId +
                '}';
    }
}
