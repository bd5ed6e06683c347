/*
 * Resolves hostnames for OkHttp through ProtectedDns and saves each non-empty answer in
 * InetAddressesStorage. It falls back to the stored addresses when the lookup returns nothing or
 * throws. clear and clearCache reset the resolver and the stored addresses separately.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

public class CachedDns implements Dns {

    @NonNull
    private final ProtectedDns delegate;

    @NonNull
    private final InetAddressesStorage storage;

    @NonNull
    private static final Logger LOGGER = Logger.create("CachedDns");

    public CachedDns(@NonNull ProtectedDns delegate, @NonNull InetAddressesStorage storage) {
        this.delegate = delegate;
        this.storage = storage;
    }

    public void clear() {
        LOGGER.verbose("Clear");
        delegate.clear();
    }

    public void clearCache() {
        LOGGER.verbose("Clear cache");
        storage.reset();
    }

    @NonNull
    @Override
    public List<InetAddress> lookup(@NonNull String hostname) throws UnknownHostException {
        List<InetAddress> ips;
        try {
            ips = delegate.lookup(hostname);
            // storage.get() takes no hostname, so the fallback is the last saved list, which may
            // belong to a different hostname than the one asked for.
            if (ips.isEmpty()) {
                return storage.get();
            } else {
                storage.save(ips);
            }
        } catch (Throwable e) {
            // Any Throwable, not just UnknownHostException, is logged and replaced by the stored
            // addresses.
            LOGGER.error(e, "Unable to lookup, return data from cache");
            return storage.get();
        }
        return ips;
    }
}
