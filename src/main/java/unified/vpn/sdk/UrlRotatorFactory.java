package unified.vpn.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Builds the backend URL rotator of a client.
 */
public interface UrlRotatorFactory {
    /**
     * Called with the client whose backend URLs the rotator serves.
     */
    @NonNull
    UrlRotator create(@NonNull Context context, @NonNull ClientInfo clientInfo);
}
