package unified.vpn.sdk;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * The logged-in user, as the backend's current-user and login answers describe it.
 */
public class User {
    /**
     * Null when the answer has no subscriber field.
     */
    @Nullable
    @SerializedName("subscriber")
    private Subscriber subscriber;

    public User(@Nullable Subscriber subscriber) {
        this.subscriber = subscriber;
    }

    @Nullable
    public Subscriber getSubscriber() {
        return subscriber;
    }
}
