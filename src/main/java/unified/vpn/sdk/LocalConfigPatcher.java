/*
 * A HydraConfigPatch that applies a patch array supplied as a JSON string at construction time.
 * Null or empty input applies nothing.
 */
package unified.vpn.sdk;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

class LocalConfigPatcher implements HydraConfigPatch {
    @Nullable
    private final String localConfigPatches;

    @NonNull
    private final Logger logger;

    public LocalConfigPatcher(@NonNull Logger logger, @Nullable String localConfigPatches) {
        this.logger = logger;
        this.localConfigPatches = localConfigPatches;
    }

    @Override
    public void apply(@NonNull JsonPatchHelper patchHelper,
                      @NonNull HydraConfigOptions options,
                      @NonNull PartnerApiCredentials partnerApiCredentials) throws JSONException, IOException {
        // Any Throwable, including malformed JSON or a failing patch, is logged and swallowed. A
        // bad local patch therefore leaves the configuration unpatched instead of aborting apply,
        // even though apply declares JSONException and IOException.
        try {
            if (!TextUtils.isEmpty(localConfigPatches)) {
                patchHelper.patch(new JSONArray(localConfigPatches));
            }
        } catch (Throwable t) {
            logger.error(t);
        }
    }
}
