/*
 * Describes a VPN location read by Gson from the keys name, description, status and labels.
 * Getters never return null: a missing string becomes "" and missing labels become a fresh
 * LocationLabel.
 */
package unified.vpn.sdk;

import com.google.gson.annotations.SerializedName;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@SuppressWarnings({"unused", "squid:S1165"})
public class Location {

    @NonNull
    public static final Location OPTIMAL = new Location();

    @SerializedName("name")
    @Nullable
    private final String name;

    @SerializedName("description")
    @Nullable
    private String description = "";

    @SerializedName("status")
    @Nullable
    private final String status;

    @SerializedName("labels")
    @Nullable
    private final LocationLabel labels;

    public Location() {
        name = "";
        status = "OK";
        labels = new LocationLabel();
    }

    @NonNull
    public String getDescription() {
        return description == null ? "" : description;
    }


    @NonNull
    public LocationLabel getLabels() {
        // Gson can leave this final field null when the key is absent. A new empty label is
        // returned each time rather than cached.
        if (labels == null) {
            return new LocationLabel();
        }
        return labels;
    }

    @NonNull
    public String getName() {
        return name == null ? "" : name;
    }

    @NonNull
    public String getStatus() {
        return status == null ? "" : status;
    }

    public void setDescription(@NonNull String description) {
        this.description = description;
    }
}
