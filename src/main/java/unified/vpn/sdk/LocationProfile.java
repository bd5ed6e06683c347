/*
 * A named location profile read from the keys name and labels. The getters replace values that
 * deserialization left null: the name becomes "" and the labels become a ProfileLabel built from
 * "".
 */
package unified.vpn.sdk;

import com.google.gson.annotations.SerializedName;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LocationProfile {
    @SerializedName("name")
    @Nullable
    final String name;
    @SerializedName("labels")
    @Nullable
    final ProfileLabel labels;

    public LocationProfile(@NonNull String name, @NonNull ProfileLabel labels) {
        this.name = name;
        this.labels = labels;
    }

    @NonNull
    public ProfileLabel getLabels() {
        if (labels == null) {
            return new ProfileLabel("");
        }
        return labels;
    }

    @NonNull
    public String getName() {
        return name == null ? "" : name;
    }
}
