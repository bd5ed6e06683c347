/*
 * Abstracts remote config fetching as two Bolts tasks: canLoad, and load given an auth data
 * Bundle.
 */
package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;

import bolts.Task;

interface RemoteConfigSource {
    @NonNull
    Task canLoad();

    @NonNull
    Task load(@NonNull Bundle authData);
}
