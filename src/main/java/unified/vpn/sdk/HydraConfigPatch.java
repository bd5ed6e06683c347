package unified.vpn.sdk;

import androidx.annotation.NonNull;

import java.io.IOException;

import org.json.JSONException;

/**
 * One change HydraTransport makes to the Hydra config before it starts the engine.
 */
public interface HydraConfigPatch {
    /**
     * Changes the helper in place. An exception fails the whole config build in HydraTransport.
     */
    void apply(@NonNull JsonPatchHelper patchHelper,
               @NonNull HydraConfigOptions options,
               @NonNull PartnerApiCredentials credentials) throws JSONException, IOException;
}
