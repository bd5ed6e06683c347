/*
 * Reports either plain completion or failure with a VpnException.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

public interface CompletableCallback {

    void complete();

    void error(@NonNull VpnException e);

    /**
     * Shared no-op instance for callers that need neither outcome.
     */
    CompletableCallback EMPTY = new CompletableCallback() {
        @Override
        public void complete() {
        }

        @Override
        public void error(@NonNull VpnException e) {
        }
    };
}
