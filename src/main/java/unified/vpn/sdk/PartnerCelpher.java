/*
 * getSignatures asks the package manager for the signatures of the app's own package and turns
 * each one into a digest string, keeping the order in which they are listed.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import androidx.annotation.NonNull;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's signing certificates as the login request sends them: SHA-1 fingerprints in hex.
 */
public class PartnerCelpher {
    private static final Logger LOGGER = Logger.create("PartnerCelpher");

    @NonNull
    private final Context context;

    public PartnerCelpher(@NonNull Context context) {
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    @NonNull
    public List<String> getSignatures() {
        List<String> result = new ArrayList<>();
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null) {
                for (Signature signature : info.signatures) {
                    byte[] digest = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray());
                    StringBuilder hex = new StringBuilder();
                    for (byte b : digest) {
                        // %02x keeps the leading zero, so each byte gives two lowercase hex digits
                        // and a 20-byte SHA-1 digest gives 40 characters; the byte 0x0a becomes
                        // "0a".
                        hex.append(String.format("%02x", b));
                    }
                    result.add(hex.toString());
                }
            }
        } catch (Exception e) {
            // Any failure, such as the package not being found, is only logged; the list then
            // holds the fingerprints made before it, possibly none.
            LOGGER.error(e);
        }
        return result;
    }
}
