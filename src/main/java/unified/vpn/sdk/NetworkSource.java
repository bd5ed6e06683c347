/*
 * Supplies the current Network, with start and release bracketing any setup the implementation
 * needs.
 */
package unified.vpn.sdk;

import android.net.Network;

import androidx.annotation.Nullable;

interface NetworkSource {

    void start();

    void release();

    @Nullable
    Network getNetwork();
}
