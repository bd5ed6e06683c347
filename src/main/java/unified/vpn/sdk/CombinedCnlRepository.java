/*
 * Presents several CnlRepository instances as one read view: load merges their lists, clear
 * forwards to each, and writes are refused.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

class CombinedCnlRepository implements CnlRepository {
    @NonNull
    private static final Logger LOGGER = Logger.create("CombinedCnlRepository");

    @NonNull
    private final List<CnlRepository> delegates;

    public CombinedCnlRepository(@NonNull List<CnlRepository> delegates) {
        super();
        this.delegates = delegates;
    }

    @Override
    public void clear(@NonNull String carrierId) {
        // Delegates are cleared in list order with no catch, so an exception from one leaves the
        // later ones uncleared.
        for (CnlRepository repository : delegates) {
            repository.clear(carrierId);
        }
    }

    @Override
    @NonNull
    public List<CnlConfig> load(@NonNull String carrierId) {
        // Lists are appended in delegate order without removing duplicates; a delegate that throws
        // is logged and skipped.
        List<CnlConfig> out = new ArrayList<>();
        for (CnlRepository repository : delegates) {
            try {
                List<CnlConfig> configs = repository.load(carrierId);
                out.addAll(configs);
            } catch (Throwable e) {
                LOGGER.warning(e);
            }
        }
        return out;
    }

    @Override
    public void store(@NonNull String carrierId, @NonNull List<CnlConfig> configs) {
        // Storing must go through a concrete delegate.
        throw new UnsupportedOperationException();
    }
}
