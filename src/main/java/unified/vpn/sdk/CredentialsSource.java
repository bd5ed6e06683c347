package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Gives the VPN service the credentials for a start; served to it by CredentialsContentProvider.
 * The extra bundle is the start's extras (see SwitcherParametersReader).
 */
public interface CredentialsSource {

    /**
     * Credentials for a start at once, from what was loaded before; null when there are none.
     */
    @Nullable
    CredentialsResponse get(@NonNull String virtualLocation,
                            @NonNull ConnectionAttemptId connectionAttemptId,
                            @NonNull Bundle extra) throws Exception;

    /**
     * Loads fresh credentials for a start.
     */
    void load(@NonNull String virtualLocation,
              @NonNull ConnectionAttemptId connectionAttemptId,
              @NonNull Bundle extra,
              @NonNull Callback<CredentialsResponse> callback);

    /**
     * Loads credentials ahead, so a later get can answer from them.
     */
    void preloadCredentials(@NonNull String virtualLocation, @NonNull Bundle extra);

    @Nullable
    VpnStartArguments loadStartParams();

    void storeStartParams(@Nullable VpnStartArguments startArguments);
}
