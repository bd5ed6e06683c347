/*
 * Base VpnCallback that keeps the Parcelable class of its result, available through getType().
 */
package unified.vpn.sdk;

import android.os.Parcelable;

import androidx.annotation.NonNull;

public abstract class TypedVpnCallback<T extends Parcelable> implements VpnCallback<T> {

    @NonNull
    private final Class<T> type;

    public TypedVpnCallback(@NonNull Class<T> type) {
        this.type = type;
    }

    @NonNull
    public Class<T> getType() {
        return type;
    }
}
