/*
 * Contract for storing, loading and clearing CnlConfig lists keyed by carrier id, where load never
 * returns null.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import java.util.List;

interface CnlRepository {
    Logger LOGGER = Logger.create("CnlRepository");

    void clear(@NonNull String carrierId);

    @NonNull
    List<CnlConfig> load(@NonNull String carrierId);

    void store(@NonNull String carrierId, @NonNull List<CnlConfig> configs);
}
