package unified.vpn.sdk;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

/**
 * The SDK's init provider as the manifest declares it; it starts the SDK when the app starts.
 */
public class UnifiedSdkInitProviderMain extends SdkInitProvider {

    @NonNull
    public static Uri getContentProviderUri(@NonNull Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".unified.sdk.init");
    }
}
