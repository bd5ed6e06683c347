/*
 * Carries a carrier id and a Bundle of login extras, and travels between processes as a
 * Parcelable. writeToParcel writes the carrier first and then the bundle, and CREATOR reads them
 * back in that same order.
 */
package unified.vpn.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Posted after a login of the carrier, with the extras the login was made with.
 */
public class CarrierLoginEvent implements Parcelable {

    @NonNull
    private final String carrier;
    @NonNull
    private final Bundle extras;

    public CarrierLoginEvent(@NonNull String carrier, @NonNull Bundle extras) {
        this.carrier = carrier;
        this.extras = extras;
    }

    @NonNull
    public String getCarrier() {
        return carrier;
    }

    @NonNull
    public Bundle getExtras() {
        return extras;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(carrier);
        dest.writeBundle(extras);
    }

    public static final Creator<CarrierLoginEvent> CREATOR = new Creator<CarrierLoginEvent>() {
        @Override
        public CarrierLoginEvent createFromParcel(@NonNull Parcel source) {
            String carrier = source.readString();
            // Reads the bundle with this class's loader, so that Parcelable values inside the
            // extras can be rebuilt.
            Bundle extras = source.readBundle(CarrierLoginEvent.class.getClassLoader());
            // A null string or bundle read from the parcel becomes "" or an empty Bundle, so the
            // getters keep their non-null contract.
            return new CarrierLoginEvent(carrier == null ? "" : carrier, extras == null ? new Bundle() : extras);
        }

        @Override
        public CarrierLoginEvent[] newArray(int size) {
            return new CarrierLoginEvent[size];
        }
    };
}
