/*
 * Carries a fileKey and carrier pair as a Parcelable: writeToParcel writes both strings and
 * CREATOR reads them back in the same order.
 */
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Posted when a remote file of the carrier was downloaded and stored.
 */
public class RemoteFileUpdatedEvent implements Parcelable {

    @NonNull
    private final String fileKey;
    @NonNull
    private final String carrier;

    public RemoteFileUpdatedEvent(@NonNull String fileKey, @NonNull String carrier) {
        this.fileKey = fileKey;
        this.carrier = carrier;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The order matters: createFromParcel reads fileKey first and carrier second.
        dest.writeString(fileKey);
        dest.writeString(carrier);
    }

    public static final Creator<RemoteFileUpdatedEvent> CREATOR = new Creator<RemoteFileUpdatedEvent>() {
        @Override
        public RemoteFileUpdatedEvent createFromParcel(@NonNull Parcel source) {
            String fileKey = source.readString();
            String carrier = source.readString();
            // A null string read from the parcel becomes "" so that both fields stay non-null.
            return new RemoteFileUpdatedEvent(fileKey == null ? "" : fileKey, carrier == null ? "" : carrier);
        }

        @Override
        public RemoteFileUpdatedEvent[] newArray(int size) {
            return new RemoteFileUpdatedEvent[size];
        }
    };
}
