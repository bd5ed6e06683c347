/*
 * Wraps one string id for a connection attempt and parcels it as that single string.
 */
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.UUID;

/**
 * Identifies one connection attempt; every start gets a new one.
 */
public class ConnectionAttemptId implements Parcelable {

    /**
     * A shared instance built from an empty id.
     */
    @NonNull
    public static final ConnectionAttemptId NULL = new ConnectionAttemptId("");

    @NonNull
    private final String id;

    public ConnectionAttemptId(@NonNull String id) {
        this.id = id;
    }

    @NonNull
    public static ConnectionAttemptId generateId() {
        // Uses a random UUID string, so two calls practically never give the same id.
        return new ConnectionAttemptId(UUID.randomUUID().toString());
    }

    @NonNull
    public String getId() {
        return id;
    }

    public static final Creator<ConnectionAttemptId> CREATOR = new Creator<ConnectionAttemptId>() {
        @Override
        public ConnectionAttemptId createFromParcel(@NonNull Parcel in) {
            return new ConnectionAttemptId(in.readString());
        }

        @Override
        public ConnectionAttemptId[] newArray(int size) {
            return new ConnectionAttemptId[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Writes only the id, matching the single readString in CREATOR.
        dest.writeString(id);
    }
}
