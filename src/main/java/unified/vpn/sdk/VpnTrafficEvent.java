/*
 * Pairs the session's sent and received byte totals so they can be posted or parcelled. Both are
 * written as longs, tx first, and CREATOR reads them back in that order.
 */
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Posted with the bytes sent (tx) and received (rx) so far in the session.
 */
public class VpnTrafficEvent implements Parcelable {

    private final long tx;
    private final long rx;

    public VpnTrafficEvent(long tx, long rx) {
        this.tx = tx;
        this.rx = rx;
    }

    public long getTx() {
        return tx;
    }

    public long getRx() {
        return rx;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Writes tx first; CREATOR reads them back in that order.
        dest.writeLong(tx);
        dest.writeLong(rx);
    }

    public static final Creator<VpnTrafficEvent> CREATOR = new Creator<VpnTrafficEvent>() {
        @Override
        public VpnTrafficEvent createFromParcel(@NonNull Parcel source) {
            // The values are read into locals so the order matches the writes; swapping the reads
            // would exchange sent and received counts.
            long tx = source.readLong();
            long rx = source.readLong();
            return new VpnTrafficEvent(tx, rx);
        }

        @Override
        public VpnTrafficEvent[] newArray(int size) {
            return new VpnTrafficEvent[size];
        }
    };
}
