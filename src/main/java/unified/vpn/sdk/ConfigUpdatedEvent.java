/*
 * A marker event with no fields that can be parceled between processes.
 */
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Posted when the SDK configuration (tracking delegate) was updated.
 */
public class ConfigUpdatedEvent implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * There is nothing to write, so createFromParcel only makes a new instance and reads nothing.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
    }

    public static final Creator<ConfigUpdatedEvent> CREATOR = new Creator<ConfigUpdatedEvent>() {
        @Override
        public ConfigUpdatedEvent createFromParcel(@NonNull Parcel source) {
            return new ConfigUpdatedEvent();
        }

        @Override
        public ConfigUpdatedEvent[] newArray(int size) {
            return new ConfigUpdatedEvent[size];
        }
    };
}
