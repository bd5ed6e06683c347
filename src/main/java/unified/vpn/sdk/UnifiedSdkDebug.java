/*
 * Debug hooks kept through shrinking by @Keep that change persisted SDK state directly: the
 * credential expiry time, the access token, the stored credentials' username and password, the
 * fallback URL flag and the URL rotator stats. Each method looks up its dependencies from
 * DepsLocator at call time, so the locator must be able to provide them before any of these
 * methods is called. Most methods log the carrier id or value through the class logger before
 * acting.
 */
package unified.vpn.sdk;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

@Keep
class UnifiedSdkDebug {

    @NonNull
    private static final Logger LOGGER = Logger.create("UnifiedSdkDebug");

    public UnifiedSdkDebug() {
    }

    /**
     * Stores an expiry 30 minutes in the past under the carrier-prefixed key. Example: if now is
     * 10,000,000 ms, the stored value is 10,000,000 − 1,800,000 = 8,200,000.
     */
    public void expireCredentials(@NonNull String carrierId) {
        LOGGER.debug("#DEBUG expireCredentials: %s", carrierId);
        final KeyValueStorage store = DepsLocator.instance().provide(KeyValueStorage.class);
        store.edit()
                .putLong(
                        carrierId + "_com.anchorfree.hydrasdk.credentials.EXP_DATE",
                        System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(30)
                )
                .apply();
    }

    /**
     * Writes the same key as expireCredentials, but 30 minutes ahead. Example: if now is
     * 10,000,000 ms, the stored value is 11,800,000.
     */
    public void notExpireCredentials(@NonNull String carrierId) {
        LOGGER.debug("#DEBUG notExpireCredentials: %s", carrierId);
        final KeyValueStorage store = DepsLocator.instance().provide(KeyValueStorage.class);
        store.edit()
                .putLong(
                        carrierId + "_com.anchorfree.hydrasdk.credentials.EXP_DATE",
                        System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(30)
                )
                .apply();
    }

    public void setUseFallbackUrls(boolean useFallbackUrls) {
        LOGGER.debug("#DEBUG setUseFallbackUrls: %s", useFallbackUrls);
        final UnifiedSdkConfigSource configSource = DepsLocator.instance().provide(UnifiedSdkConfigSource.class);
        configSource.setUseFallbackUrls(useFallbackUrls);
    }

    /**
     * Overwrites the stored access token for this carrier in the repository.
     */
    public void updateAccessToken(@NonNull String carrierId, @NonNull String accessToken) {
        LOGGER.debug("#DEBUG updateAccessToken: %s", carrierId);
        KeyValueStorage storage = DepsLocator.instance().provide(KeyValueStorage.class);
        new AccessTokenRepository(storage, carrierId).store(accessToken);
    }

    /**
     * Rebuilds the stored credentials, copying every field except username and password, which
     * take the given values. When nothing is stored yet, the method only logs.
     */
    public void expireCredentialsUserNamePassword(
            @NonNull String carrierId,
            @NonNull String username,
            @NonNull String password
    ) {
        LOGGER.debug("#DEBUG expireCredentialsUserNamePassword: %s username: %s", carrierId, username);
        KeyValueStorage storage = DepsLocator.instance().provide(KeyValueStorage.class);
        CredentialsStorage credentialsStorage = new CredentialsStorage(storage, carrierId);
        PartnerApiCredentials oldCredentials = credentialsStorage.credentials();
        if (oldCredentials != null) {
            PartnerApiCredentials newWrongCredentials = new PartnerApiCredentials(
                    oldCredentials.getProtocol(),
                    username,
                    password,
                    oldCredentials.getCert(),
                    oldCredentials.getIpaddr(),
                    oldCredentials.getOpenVpnCert(),
                    oldCredentials.getClientIp(),
                    oldCredentials.getCreateTime(),
                    oldCredentials.getExpireTime(),
                    oldCredentials.getHydraCert(),
                    oldCredentials.getUserCountry(),
                    oldCredentials.getUserCountryRegion(),
                    oldCredentials.getServers(),
                    oldCredentials.getProxy(),
                    oldCredentials.getConfig(),
                    oldCredentials.getHydraRoutes()
            );
            credentialsStorage.store(newWrongCredentials);
        } else {
            LOGGER.debug("#DEBUG expireCredentialsUserNamePassword stored creds are empty. Connect first time");
        }
    }

    /**
     * Clears the URL rotator statistics kept in ReportUrlPrefs.
     */
    public void clearUrlRotatorStats() {
        DepsLocator.instance().provide(ReportUrlPrefs.class).clear();
    }
}
