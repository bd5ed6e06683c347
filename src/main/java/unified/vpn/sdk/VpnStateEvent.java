/*
 * Wraps one VpnState so that a state change can be posted and parcelled. The state travels nested
 * through writeParcelable, and CREATOR reads it back using VpnState's class loader.
 */
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Posted when the VPN state changes.
 */
public class VpnStateEvent implements Parcelable {

    @NonNull
    private final VpnState vpnState;

    public VpnStateEvent(@NonNull VpnState vpnState) {
        this.vpnState = vpnState;
    }

    @NonNull
    public VpnState getVpnState() {
        return vpnState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // writeParcelable records the state's class name and then calls VpnState's own
        // writeToParcel.
        dest.writeParcelable(vpnState, flags);
    }

    public static final Creator<VpnStateEvent> CREATOR = new Creator<VpnStateEvent>() {
        @Override
        @SuppressWarnings("deprecation")
        public VpnStateEvent createFromParcel(@NonNull Parcel source) {
            // The class loader lets readParcelable find VpnState's CREATOR from the class name
            // written with it.
            return new VpnStateEvent(source.readParcelable(VpnState.class.getClassLoader()));
        }

        @Override
        public VpnStateEvent[] newArray(int size) {
            return new VpnStateEvent[size];
        }
    };
}
