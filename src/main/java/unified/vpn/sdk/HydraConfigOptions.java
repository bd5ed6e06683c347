package unified.vpn.sdk;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

/**
 * Settings the Hydra config patches apply: the SNI lists by name.
 */
public class HydraConfigOptions {
    @NonNull
    public final Map<String, List<String>> snis;

    public HydraConfigOptions(@NonNull Map<String, List<String>> snis) {
        // Kept as given, not copied, so later changes to the map reach the patches.
        this.snis = snis;
    }
}
