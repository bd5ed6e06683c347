/*
 * An event with a type name whose tracking bundle is the Bundle passed in. It is kept by
 * reference, so later changes to that Bundle show up in getTrackingBundle.
 */
package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Backend event with its tracking bundle
 */
class BackendEvent extends EventBase {

    @NonNull
    private final Bundle bundle;

    public BackendEvent(@NonNull String type, @NonNull Bundle bundle) {
        super(type);
        this.bundle = bundle;
    }

    @NonNull
    @Override
    public Bundle getTrackingBundle() {
        return bundle;
    }
}
