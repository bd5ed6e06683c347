/*
 * Static helpers that read the app's version from the package manager and an IPv4 address from the
 * device's network interfaces; each returns a fallback value instead of throwing.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

public final class AndroidExtensions {

    /**
     * Private so the helper class cannot be instantiated.
     */
    private AndroidExtensions() {
    }

    /**
     * The app's version name ("" when unknown) and version code (0 when unknown).
     */
    @NonNull
    @SuppressWarnings("deprecation")
    public static Pair<String, Integer> getAppVersion(@NonNull Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName may be null and is turned into "", so callers always get a non-null
            // name.
            return new Pair<>(info.versionName == null ? "" : info.versionName, info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only if the app's own package cannot be found; both fallbacks are returned
            // together.
            return new Pair<>("", 0);
        }
    }

    /**
     * The device's IPv4 address on its first active non-loopback interface, "" when there is none.
     */
    @NonNull
    public static String getPublicIP() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Null when the device has no interfaces at all.
            if (interfaces == null) {
                return "";
            }
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                // Down and loopback interfaces are passed over before their addresses are read.
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // IPv6, loopback and link-local (169.254.x.x) addresses are skipped; the first
                    // match in enumeration order wins.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()
                            && !address.isLinkLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException ignored) {
            // no interfaces readable
        }
        return "";
    }
}
