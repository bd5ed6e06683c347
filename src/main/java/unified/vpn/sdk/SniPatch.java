/*
 * Writes configured SNI lists into a Hydra JSON config. Each name in the options' snis map becomes
 * a key whose value is a JSON array of its strings, and the resulting object is patched at
 * sd\SNIs.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SniPatch implements HydraConfigPatch {
    @NonNull
    private JSONObject generateSNIs(@NonNull HydraConfigOptions hydraConfigOptions) throws JSONException {
        JSONObject json = new JSONObject();
        for (String name : hydraConfigOptions.snis.keySet()) {
            JSONArray array = new JSONArray();
            List<String> list = hydraConfigOptions.snis.get(name);
            // A name whose list is null is left out of the object entirely, not written as an
            // empty array.
            if (list != null) {
                for (String sni : list) {
                    array.put(sni);
                }
                json.put(name, array);
            }
        }
        return json;
    }

    @Override
    public void apply(@NonNull JsonPatchHelper jsonPatchHelper, @NonNull HydraConfigOptions hydraConfigOptions, @NonNull PartnerApiCredentials partnerApiCredentials) throws JSONException, IOException {
        // With no names at all, the config is left untouched rather than patched with an empty
        // object.
        if (!hydraConfigOptions.snis.isEmpty()) {
            jsonPatchHelper.patch("sd\\SNIs", generateSNIs(hydraConfigOptions));
        }
    }
}
