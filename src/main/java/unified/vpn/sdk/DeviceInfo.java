/*
 * Builds the map of device fields sent to the backend: an id, the fixed type "android", the device
 * model and the OS release. When no id is passed in, the id comes from the DeviceIDProvider. It is
 * either used raw or hashed to lowercase hex SHA-256 of the carrier id followed by the provider's
 * id.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Device fields sent to the backend.
 */
public class DeviceInfo {
    /**
     * Package-visible, unlike the other keys, so code in this package can look the id up in the
     * returned map.
     */
    static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_DEVICE_TYPE = "device_type";
    private static final String KEY_DEVICE_NAME = "device_name";
    private static final String KEY_OS_VERSION = "os_version";

    @NonNull
    private final DeviceIDProvider provider;

    private DeviceInfo(@NonNull DeviceIDProvider provider) {
        this.provider = provider;
    }

    @NonNull
    public static DeviceInfo from(@NonNull Context context, @NonNull DeviceIDProvider provider) {
        return new DeviceInfo(provider);
    }

    /**
     * device_id is the given id when there is one; otherwise this device's id, hashed with the
     * carrier id unless clearDeviceId asks for the id as it is.
     */
    @NonNull
    public Map<String, String> asMap(@Nullable String deviceId, @NonNull String carrierId, boolean clearDeviceId) {
        // Only null triggers the fallback; a non-null deviceId is used as given, even when it is
        // empty.
        String id = deviceId;
        if (id == null) {
            // Prefixing the carrier id before hashing gives the same device a different id per
            // carrier; clearDeviceId skips the hash and sends the provider's id itself.
            id = clearDeviceId ? provider.getDeviceId() : sha256(carrierId + provider.getDeviceId());
        }
        Map<String, String> map = new HashMap<>();
        map.put(KEY_DEVICE_ID, id);
        map.put(KEY_DEVICE_TYPE, "android");
        map.put(KEY_DEVICE_NAME, Build.MODEL);
        map.put(KEY_OS_VERSION, Build.VERSION.RELEASE);
        return map;
    }

    @NonNull
    private static String sha256(@NonNull String value) {
        try {
            // The UTF-8 bytes are hashed; the digest is always 32 bytes, so the result is 64 hex
            // characters.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                // %02x prints a negative byte as its unsigned value in two digits, e.g. byte -1
                // gives "ff" and byte 10 gives "0a".
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is an algorithm every Java platform must provide, so this is not expected;
            // it surfaces as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
