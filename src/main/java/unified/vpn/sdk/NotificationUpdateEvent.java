/*
 * Defines a Parcelable event with no fields, so only its type carries meaning when it is
 * parcelled.
 */
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Posted when the notification config changed, so the notification is rebuilt.
 */
public class NotificationUpdateEvent implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written here, and createFromParcel reads nothing and returns a fresh instance, so
     * the two sides stay in step.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
    }

    public static final Creator<NotificationUpdateEvent> CREATOR = new Creator<NotificationUpdateEvent>() {
        @Override
        public NotificationUpdateEvent createFromParcel(@NonNull Parcel source) {
            return new NotificationUpdateEvent();
        }

        @Override
        public NotificationUpdateEvent[] newArray(int size) {
            return new NotificationUpdateEvent[size];
        }
    };
}
