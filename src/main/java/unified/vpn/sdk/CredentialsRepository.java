/*
 * Declares storage for partner API credentials, either a single default entry or entries keyed by
 * a CredentialsRequest, plus reset and a willLoadFor call made ahead of loading.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface CredentialsRepository {

    @Nullable
    PartnerApiCredentials credentials();

    @Nullable
    PartnerApiCredentials credentials(@NonNull CredentialsRequest request);

    void reset();

    void store(@NonNull PartnerApiCredentials credentials);

    void store(@NonNull CredentialsRequest request, @NonNull PartnerApiCredentials credentials);

    void willLoadFor(@NonNull CredentialsRequest request);
}
