/*
 * Builds the DepsData settings from a JSON string stored in metadata config under the key
 * unified.vpn.sdk.deps. When the value is missing, parses to null, or any step throws, a fresh
 * DepsData is returned instead, so callers never receive null.
 */
package unified.vpn.sdk;

import com.google.gson.Gson;

import androidx.annotation.NonNull;

class ExternalDepsProvider {
    @NonNull
    private final ResourceReader resourceReader;

    @NonNull
    private final Gson gson;

    @NonNull
    private static final String META_DATA = "unified.vpn.sdk.deps";

    public ExternalDepsProvider(@NonNull ResourceReader resourceReader, @NonNull Gson gson) {
        this.resourceReader = resourceReader;
        this.gson = gson;
    }

    @NonNull
    public DepsData read() {
        try {
            String metaCfg = this.resourceReader.readMetadataConfig(META_DATA);
            DepsData depsData = this.gson.fromJson(metaCfg, DepsData.class);
            // Gson returns null for null or empty input, which this branch turns into defaults.
            if (depsData == null) {
                return new DepsData();
            } else {
                return depsData;
            }
        } catch (Throwable e) {
            return new DepsData();
        }
    }
}
