package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;

import d.q;

/**
 * Where remote config comes from: a check step, then the load with auth data.
 */
interface RemoteConfigSource {
    @NonNull
    q canLoad();

    @NonNull
    q load(@NonNull Bundle authData);
}
