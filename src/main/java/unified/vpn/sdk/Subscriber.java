/*
 * Holds a user's account fields as Gson fills them from the JSON keys in each SerializedName. The
 * getters shown turn a missing name or carrier id into an empty string instead of null.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * The backend's account record of a user.
 */
public class Subscriber {
    @SerializedName("id")
    private long id;
    @Nullable
    @SerializedName("name")
    private String name;
    @Nullable
    @SerializedName("carrier_id")
    private String carrierId;
    @Nullable
    @SerializedName("extref")
    private String extref;
    @Nullable
    @SerializedName("social")
    private Social social;
    @SerializedName("registration_time")
    private long registrationTime;

    public long getId() {
        return id;
    }

    @NonNull
    public String getName() {
        // Gson leaves the field null when its key is absent, so callers get a non-null String
        // either way.
        return name == null ? "" : name;
    }

    @NonNull
    public String getCarrierId() {
        return carrierId == null ? "" : carrierId;
    }
}
