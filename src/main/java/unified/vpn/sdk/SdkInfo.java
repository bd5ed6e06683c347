/*
 * Holds a device id, a carrier id and an access token as one immutable value. The three are set
 * once through the constructor, which takes them in the order device, carrier, token, and are read
 * back through getters.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

public class SdkInfo {
    @NonNull
    private final String accessToken;
    @NonNull
    private final String carrierId;
    @NonNull
    private final String deviceId;

    public SdkInfo(@NonNull String deviceId, @NonNull String carrierId, @NonNull String accessToken) {
        this.deviceId = deviceId;
        this.carrierId = carrierId;
        this.accessToken = accessToken;
    }

    @NonNull
    public String getAccessToken() {
        return this.accessToken;
    }

    @NonNull
    public String getCarrierId() {
        return this.carrierId;
    }

    @NonNull
    public String getDeviceId() {
        return this.deviceId;
    }

    @Override
    public String toString() {
        // Renders all three fields, the access token included, each wrapped in single quotes.
        return "SdkInfo{deviceId='" + this.deviceId + "'carrierId='" + this.carrierId + "'accessToken='" + this.accessToken + '\'' + '}';
    }
}
