/*
 * Copies the partner credentials into the Hydra config: the username goes to the auth_string entry
 * and the password to the hash entry. The options argument is not used.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import java.io.IOException;

import org.json.JSONException;

/**
 * Patch configuration
 */
public class AuthConfigPatch implements HydraConfigPatch {

    @Override
    public void apply(@NonNull final JsonPatchHelper patch, @NonNull final HydraConfigOptions options, @NonNull final PartnerApiCredentials credentials) throws JSONException, IOException {
        patch.patch("modules\\tranceport\\auth_string", credentials.getUsername());
        patch.patch("modules\\tranceport\\hash", credentials.getPassword());
    }

}
