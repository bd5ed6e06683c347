/*
 * Carries a VPN state and a client as one Parcelable event, so the pair can cross process
 * boundaries inside a Parcel. The pair is written as two parcelables in a fixed order, and CREATOR
 * rebuilds them into a new Pair.
 */
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import androidx.annotation.NonNull;

/**
 * Posted when the VPN of a client should switch: the pair of the VPN state it left (CONNECTED:
 * it should be on) and the client.
 */
public class StateSwitchEvent implements Parcelable {

    @NonNull
    private final Pair<VpnState, ClientInfo> state;

    public StateSwitchEvent(@NonNull Pair<VpnState, ClientInfo> state) {
        this.state = state;
    }

    @NonNull
    public Pair<VpnState, ClientInfo> getState() {
        return state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The state is written before the client, and createFromParcel reads them back in that
        // same order, so changing either side alone breaks decoding.
        dest.writeParcelable(state.first, flags);
        dest.writeParcelable(state.second, flags);
    }

    public static final Creator<StateSwitchEvent> CREATOR = new Creator<StateSwitchEvent>() {
        @Override
        @SuppressWarnings("deprecation")
        public StateSwitchEvent createFromParcel(@NonNull Parcel source) {
            // The class loaders let each nested Parcelable's creator be found. This readParcelable
            // overload is deprecated on newer Android API levels, which is why the warning is
            // suppressed above.
            VpnState previousState = source.readParcelable(VpnState.class.getClassLoader());
            ClientInfo clientInfo = source.readParcelable(ClientInfo.class.getClassLoader());
            return new StateSwitchEvent(new Pair<>(previousState, clientInfo));
        }

        @Override
        public StateSwitchEvent[] newArray(int size) {
            return new StateSwitchEvent[size];
        }
    };
}
