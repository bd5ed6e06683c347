/*
 * Carries one name that Gson writes under "name"; nothing here reads it back, so it serves only
 * serialization.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Label of a location profile.
 */
public class ProfileLabel {
    @Nullable
    @SerializedName("name")
    private final String name;

    public ProfileLabel(@NonNull String name) {
        this.name = name;
    }
}
