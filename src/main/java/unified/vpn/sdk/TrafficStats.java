/*
 * Holds an immutable pair of sent and received byte counts that can be passed through a Parcel.
 */
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Bytes sent and received during the current connection.
 */
public class TrafficStats implements Parcelable {

    private final long bytesTx;
    private final long bytesRx;

    public TrafficStats(long bytesTx, long bytesRx) {
        this.bytesTx = bytesTx;
        this.bytesRx = bytesRx;
    }

    public long getBytesTx() {
        return bytesTx;
    }

    public long getBytesRx() {
        return bytesRx;
    }

    public static final Creator<TrafficStats> CREATOR = new Creator<TrafficStats>() {
        @Override
        public TrafficStats createFromParcel(@NonNull Parcel in) {
            // Java evaluates arguments left to right, so the first long read becomes bytesTx,
            // matching the write order in writeToParcel. Reordering the writes alone would swap
            // the two counts.
            return new TrafficStats(in.readLong(), in.readLong());
        }

        @Override
        public TrafficStats[] newArray(int size) {
            return new TrafficStats[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeLong(bytesTx);
        dest.writeLong(bytesRx);
    }
}
