package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * Gives the current access token ("" when logged out).
 */
public interface AccessTokenProvider {
    @NonNull
    String provide();
}
