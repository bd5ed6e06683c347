/*
 * Filters the CNL configs stored for a carrier down to those that fit the current network status
 * reported by BaseNetworkStatusProvider. Each config field adds one more condition, and a null or
 * empty field sets no limit.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a carrier's CNL configs (local and remote) that match the current network.
 */
class CnlConfigService {
    @NonNull
    private final BaseNetworkStatusProvider networkStatusProvider;
    @NonNull
    private final CnlRepository cnlRepository;

    public CnlConfigService(@NonNull BaseNetworkStatusProvider networkStatusProvider, @NonNull CnlRepository cnlRepository) {
        this.networkStatusProvider = networkStatusProvider;
        this.cnlRepository = cnlRepository;
    }

    /**
     * Empty when there is no network.
     */
    @NonNull
    public List<CnlConfig> matchingConfigs(@NonNull String carrierId) {
        List<CnlConfig> result = new ArrayList<>();
        SdkNetworkStatus status = networkStatusProvider.getNetworkStatus();
        // With no network there is nothing to match against, so the repository is not read.
        if (status.getType() == SdkNetworkStatus.TYPE.NONE) {
            return result;
        }
        for (CnlConfig config : cnlRepository.load(carrierId)) {
            if (matches(config, status)) {
                result.add(config);
            }
        }
        return result;
    }

    /**
     * All four checks must pass. Type and authorization are compared by enum name, because the
     * config and the status use different enum types; SSIDs must match exactly. Example: a config
     * with type WIFI and ssid ["Home"] matches a Wi-Fi network named Home with any BSSID or
     * security, but not one named home.
     */
    private static boolean matches(@NonNull CnlConfig config, @NonNull SdkNetworkStatus status) {
        CnlConfig.NetworkType type = config.getType();
        if (type != null && !type.name().equals(status.getType().name())) {
            return false;
        }
        if (!config.getSsids().isEmpty() && !config.getSsids().contains(status.getSsid())) {
            return false;
        }
        // BSSIDs are compared without regard to case, so "AA:BB" and "aa:bb" match.
        if (!config.getBssids().isEmpty() && !containsIgnoreCase(config.getBssids(), status.getBssid())) {
            return false;
        }
        CnlConfig.Authorization authorization = config.getAuthorization();
        return authorization == null || authorization.name().equals(status.getSecurity().name());
    }

    private static boolean containsIgnoreCase(@NonNull List<String> values, @NonNull String value) {
        for (String item : values) {
            if (item.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }
}
