/*
 * Carries a VpnException across processes as a Parcelable event. writeToParcel stores the
 * exception as a Serializable, and CREATOR rebuilds the event by reading it back through
 * ExceptionContainer.readException.
 */
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Posted when the VPN reports an error.
 */
public class VpnErrorEvent implements Parcelable {

    @NonNull
    private final VpnException exception;

    public VpnErrorEvent(@NonNull VpnException exception) {
        this.exception = exception;
    }

    @NonNull
    public VpnException getException() {
        return exception;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Java serialization writes the whole exception, including its cause, so every object it
        // refers to must be serializable.
        dest.writeSerializable(exception);
    }

    public static final Creator<VpnErrorEvent> CREATOR = new Creator<VpnErrorEvent>() {
        @Override
        public VpnErrorEvent createFromParcel(@NonNull Parcel source) {
            return new VpnErrorEvent(ExceptionContainer.readException(source));
        }

        @Override
        public VpnErrorEvent[] newArray(int size) {
            return new VpnErrorEvent[size];
        }
    };
}
