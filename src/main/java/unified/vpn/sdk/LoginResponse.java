/*
 * Login result holding an optional subscriber and an access token, mapped by Gson from the keys
 * subscriber and access_token. The no-argument constructor leaves both fields unset until
 * deserialization fills them.
 */
package unified.vpn.sdk;

import com.google.gson.annotations.SerializedName;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LoginResponse {

    @SerializedName("subscriber")
    @Nullable
    private Subscriber subscriber;

    @SerializedName("access_token")
    @NonNull
    private String accessToken;

    @Nullable
    public Subscriber getSubscriber() {
        return subscriber;
    }

    @NonNull
    public String getAccessToken() {
        return accessToken;
    }

    public LoginResponse(@Nullable Subscriber subscriber, @NonNull String token) {
        this.subscriber = subscriber;
        this.accessToken = token;
    }

    public LoginResponse() {
    }

    @Override
    public String toString() {
        // The subscriber text and the access_token label are joined with no separator between
        // them.
        return "CurrentUserResponse{subscriber=" + (subscriber == null ? "null" : subscriber.toString()) +
                "access_token=" + (accessToken != null ? accessToken : "null") +
                '}';
    }
}
