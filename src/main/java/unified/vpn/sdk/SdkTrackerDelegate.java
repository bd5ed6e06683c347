/*
 * Receives tracking events, each as an event name plus a Bundle of parameters.
 */
package unified.vpn.sdk;

import android.os.Bundle;

public interface SdkTrackerDelegate {
    void track(String eventName, Bundle bundle);
}
