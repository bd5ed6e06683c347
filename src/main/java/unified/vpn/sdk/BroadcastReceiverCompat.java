/*
 * Registers a runtime broadcast receiver in a form that suits the platform version. On Android 13
 * (TIRAMISU) and later, the exported argument is turned into RECEIVER_EXPORTED or
 * RECEIVER_NOT_EXPORTED and passed as the flags argument. On older releases the call without flags
 * is used and the exported argument has no effect.
 */
package unified.vpn.sdk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.NonNull;

interface BroadcastReceiverCompat {

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    static void register(
            @NonNull Context context,
            @NonNull BroadcastReceiver receiver,
            @NonNull IntentFilter filter,
            boolean exported) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int flags;
            if (exported) {
                flags = Context.RECEIVER_EXPORTED;
            } else {
                flags = Context.RECEIVER_NOT_EXPORTED;
            }
            context.registerReceiver(
                    receiver,
                    filter,
                    flags
            );
        } else {
            // The flags overload is not used below TIRAMISU, so exported is ignored here.
            context.registerReceiver(receiver, filter);
        }
    }
}
