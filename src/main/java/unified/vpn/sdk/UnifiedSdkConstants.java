/*
 * Defines a single public string key for notification extras.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

public final class UnifiedSdkConstants {

    @NonNull
    public static final String EXTRA_NOTIFICATION = "unified:sdk:extra:notification";
}
