/*
 * Both checks compare the name of the current process with an expected name. The current name
 * comes from the platform on Android 9 and later, and on older releases from matching the pid
 * against the running processes. The expected name is the package name for the main process, and
 * for the VPN process it is the process AFVpnService is declared to run in.
 */
package unified.vpn.sdk;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Tells which of the app's processes the code runs in.
 */
public final class ProcessUtils {

    private ProcessUtils() {
    }

    /**
     * True in the process named after the package.
     */
    public static boolean isMainProcess(@NonNull Context context) {
        // Calling equals on the package name means an unknown current name (null) gives false
        // rather than an exception.
        return context.getPackageName().equals(currentProcessName(context));
    }

    /**
     * True in the process the manifest declares for AFVpnService (the package's process when it
     * declares none).
     */
    public static boolean isVpnProcess(@NonNull Context context) {
        return vpnProcessName(context).equals(currentProcessName(context));
    }

    @NonNull
    private static String vpnProcessName(@NonNull Context context) {
        try {
            ServiceInfo info = context.getPackageManager()
                    .getServiceInfo(new ComponentName(context, AFVpnService.class), 0);
            // A service with no processName set, or one the package manager cannot find, runs in
            // the package's default process, which is named after the package.
            if (info.processName != null) {
                return info.processName;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return context.getPackageName();
    }

    @Nullable
    private static String currentProcessName(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningAppProcesses() != null) {
            int pid = Process.myPid();
            // On older releases, a null manager, a null list or no entry with this pid leaves the
            // name unknown.
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }
}
