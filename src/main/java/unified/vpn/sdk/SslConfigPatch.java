/*
 * Replaces the ssl section at modules\tranceport\ssl of a Hydra config with a fixed set of TLS
 * settings. apply ignores the options and credentials it receives, so every call writes the same
 * object, built from Constants.
 */
package unified.vpn.sdk;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class SslConfigPatch implements HydraConfigPatch {

    /**
     * Keys and default values for the ssl object; the private constructor prevents instances.
     */
    public static class Constants {
        @NonNull
        static final List<String> DEFAULT_CIPHERS = new ArrayList<>();

        static {
            // Order is kept when the list is joined, so the first entry added is the first cipher
            // in the resulting string.
            DEFAULT_CIPHERS.add("ECDHE-RSA-AES256-GCM-SHA384");
            DEFAULT_CIPHERS.add("ECDHE-ECDSA-AES256-GCM-SHA384");
            DEFAULT_CIPHERS.add("DHE-RSA-AES256-GCM-SHA384");
            DEFAULT_CIPHERS.add("ECDHE-RSA-AES256-SHA");
            DEFAULT_CIPHERS.add("ECDHE-ECDSA-AES128-GCM-SHA256");
            DEFAULT_CIPHERS.add("DHE-RSA-AES256-SHA256");
            DEFAULT_CIPHERS.add("ECDHE-ECDSA-AES256-SHA384");
            DEFAULT_CIPHERS.add("ECDHE-RSA-AES128-GCM-SHA256");
            DEFAULT_CIPHERS.add("ECDHE-ECDSA-AES128-SHA256");
            DEFAULT_CIPHERS.add("ECDHE-RSA-AES128-SHA256");
            DEFAULT_CIPHERS.add("DHE-RSA-AES128-GCM-SHA256");
            DEFAULT_CIPHERS.add("ECDHE-ECDSA-AES128-SHA");
        }

        /**
         * The ALPN protocols are one comma-separated string, while curves and signature algorithms
         * are colon-separated strings.
         */
        @NonNull static final String DEFAULT_ALPNNS = "spdy/2,http/1.1,h2";
        static final int DEFAULT_ALPN_ON = 1;
        @NonNull static final String DEFAULT_CURVES = "P-256:P-384";
        static final int DEFAULT_EXTENDED_MS_ON = 1;
        static final int DEFAULT_SERVER_AUTH = 2;
        @NonNull static final String DEFAULT_SIGALGS = "RSA+SHA1:ECDSA+SHA1:ECDSA+SHA256:RSA+SHA256:ECDSA+SHA384:RSA+SHA384";
        @NonNull static final String KEY_ALPNNS = "alpns";
        @NonNull static final String KEY_ALPN_ON = "alpn_on";
        @NonNull static final String KEY_CIPHERS = "ciphers";
        @NonNull static final String KEY_CURVES = "curves";
        @NonNull static final String KEY_EXTENDED_MS_ON = "extended_ms_on";
        @NonNull static final String KEY_SERVER_AUTH = "server_auth";
        @NonNull static final String KEY_SIGALGS = "sigalgs";

        private Constants() {
        }
    }

    public SslConfigPatch() {
    }

    @NonNull
    private JSONObject generateSSL() throws JSONException {
        JSONObject json = new JSONObject();
        // Numeric settings are written as JSON numbers and the others as JSON strings.
        json.put(Constants.KEY_SERVER_AUTH, Constants.DEFAULT_SERVER_AUTH);
        // The twelve ciphers are joined with colons into one string, such as
        // ECDHE-RSA-AES256-GCM-SHA384:ECDHE-ECDSA-AES256-GCM-SHA384:..., rather than written as a
        // JSON array.
        json.put(Constants.KEY_CIPHERS, TextUtils.join(":", Constants.DEFAULT_CIPHERS));
        json.put(Constants.KEY_CURVES, Constants.DEFAULT_CURVES);
        json.put(Constants.KEY_SIGALGS, Constants.DEFAULT_SIGALGS);
        json.put(Constants.KEY_ALPN_ON, Constants.DEFAULT_ALPN_ON);
        json.put(Constants.KEY_EXTENDED_MS_ON, Constants.DEFAULT_EXTENDED_MS_ON);
        json.put(Constants.KEY_ALPNNS, Constants.DEFAULT_ALPNNS);
        return json;
    }

    @Override
    public void apply(@NonNull JsonPatchHelper jsonPatchHelper, @NonNull HydraConfigOptions hydraConfigOptions, @NonNull PartnerApiCredentials partnerApiCredentials) throws JSONException, IOException {
        jsonPatchHelper.patch("modules\\tranceport\\ssl", generateSSL());
    }
}
