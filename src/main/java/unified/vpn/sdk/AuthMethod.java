package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * User authentication methods, for example:
 * <ul>
 *     <li>{@link #google(String)}</li>
 *     <li>{@link #facebook(String)}</li>
 *     <li>{@link #anonymous()}</li>
 * </ul>
 *
 * <pre>
 *    final AuthMethod googleAuth = AuthMethod.google("TOKEN");
 * </pre>
 */
public class AuthMethod {

    @NonNull
    private static final String ANONYMOUS = "anonymous";
    @NonNull
    private static final String GOOGLE = "google";
    @NonNull
    private static final String FACEBOOK = "facebook";
    @NonNull
    private static final String TWITTER = "twitter";
    @NonNull
    private static final String GITHUB = "github";
    @NonNull
    private static final String PANGO = "pango";
    @NonNull
    private static final String FIREBASE = "firebase";
    @NonNull
    private static final String CUSTOM_OAUTH = "oauth";

    @NonNull
    private final String type;
    @Nullable
    private final String accessToken;
    @Nullable
    private final String deviceId;


    private AuthMethod(@NonNull String type) {
        this.type = type;
        this.accessToken = null;
        this.deviceId = null;
    }

    private AuthMethod(@NonNull String type, @NonNull String accessToken) {
        this.type = type;
        this.accessToken = accessToken;
        this.deviceId = null;
    }

    /**
     * The only constructor that sets deviceId; it is used just by withDeviceId, and the token may
     * be null here.
     */
    private AuthMethod(@NonNull String type, @Nullable String accessToken, @NonNull String deviceId) {
        this.type = type;
        this.accessToken = accessToken;
        this.deviceId = deviceId;
    }

    /**
     * Anonymous authorization
     *
     * @return {@link AuthMethod}
     */
    @NonNull
    public static AuthMethod anonymous() {
        // Anonymous auth has neither a token nor a device id.
        return new AuthMethod(ANONYMOUS);
    }

    /**
     * Auth by Google
     *
     * @param token access token
     * @return {@link AuthMethod}
     */
    @NonNull
    public static AuthMethod google(String token) {
        return new AuthMethod(GOOGLE, token);
    }

    /**
     * Auth by Facebook.
     *
     * @param token access token
     * @return {@link AuthMethod}
     */
    @NonNull
    public static AuthMethod facebook(String token) {
        return new AuthMethod(FACEBOOK, token);
    }

    /**
     * Auth by Firebase.
     *
     * @param token access token
     * @return {@link AuthMethod}
     */
    @NonNull
    public static AuthMethod firebase(String token) {
        return new AuthMethod(FIREBASE, token);
    }

    /**
     * Auth by Twitter
     *
     * @param token access token
     * @return {@link AuthMethod}
     */
    @NonNull
    public static AuthMethod twitter(String token) {
        return new AuthMethod(TWITTER, token);
    }

    /**
     * Auth by Github
     *
     * @param token access token
     * @return {@link AuthMethod}
     */
    @NonNull
    public static AuthMethod github(String token) {
        return new AuthMethod(GITHUB, token);
    }

    /**
     * Auth by Pango
     *
     * @param token access token
     * @return {@link AuthMethod}
     */
    @NonNull
    public static AuthMethod pango(String token) {
        return new AuthMethod(PANGO, token);
    }

    /**
     * Auth by custom oauth.
     *
     * @param token access token
     */
    @NonNull
    public static AuthMethod customOauth(String token) {
        return new AuthMethod(CUSTOM_OAUTH, token);
    }

    /**
     * Auth by a custom type.
     *
     * @param token access token
     * @param type  auth type
     */
    @NonNull
    public static AuthMethod custom(String token, String type) {
        // The type is taken as given and can be any string, including one of the built-in names.
        return new AuthMethod(type, token);
    }

    /**
     * Get auth access token
     *
     * @return access token
     */
    @Nullable
    public String getAccessToken() {
        return accessToken;
    }


    @Nullable
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Get auth type
     *
     * @return auth type
     */
    @NonNull
    public String getType() {
        return type;
    }

    /**
     * The access token is written out in plain text while deviceId is left out.
     */
    @NonNull
    @Override
    public String toString() {
        return "AuthMethod{" +
                "type='" + type + '\'' +
                ", accessToken='" + accessToken + '\'' +
                '}';
    }

    /**
     * Add a device identifier to a AuthMethod.
     *
     * @param deviceId device identifier
     */
    @NonNull
    public AuthMethod withDeviceId(@NonNull String deviceId) {
        return new AuthMethod(type, accessToken, deviceId);
    }
}
