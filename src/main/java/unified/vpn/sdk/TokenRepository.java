package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * Stores the access token of one carrier.
 */
public interface TokenRepository {
    boolean isValid();

    @NonNull
    String getAccessToken();

    void store(@NonNull String token);

    @NonNull
    ObservableSubscription listen(@NonNull ObservableListener listener);

    void reset();
}
