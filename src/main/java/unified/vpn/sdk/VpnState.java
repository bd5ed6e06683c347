/*
 * Names each stage a VPN connection moves through, from idle through the connecting steps to
 * connected, paused and disconnecting. It crosses binder as its constant name rather than its
 * ordinal, so reordering the constants keeps parcels readable; renaming one does not.
 */
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * State of the VPN connection; travels across binder by its name.
 */
public enum VpnState implements Parcelable {
    IDLE,
    CONNECTING_PERMISSIONS,
    CONNECTING_CREDENTIALS,
    CONNECTING_VPN,
    CONNECTED,
    PAUSED,
    DISCONNECTING;

    public static final Creator<VpnState> CREATOR = new Creator<VpnState>() {
        @Override
        public VpnState createFromParcel(@NonNull Parcel in) {
            // valueOf throws on a name that is null or not a constant here, so both sides must
            // have the same constants.
            return VpnState.valueOf(in.readString());
        }

        @Override
        public VpnState[] newArray(int size) {
            return new VpnState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(name());
    }
}
