package unified.vpn.sdk;

import androidx.annotation.NonNull;

import java.util.concurrent.Callable;

/**
 * Tells whether the repository holds a valid access token, waiting up to the given time for one.
 */
class AccessTokenCall implements Callable<Boolean> {
    private static final long POLL_MS = 100;

    @NonNull
    private final AccessTokenRepository repository;
    private final long timeoutMillis;

    public AccessTokenCall(@NonNull AccessTokenRepository repository, long timeoutMillis) {
        this.repository = repository;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public Boolean call() throws Exception {
        // Checks every 100 ms until the token is valid or the deadline passes; the final check
        // gives the answer, so a timeout of 0 checks once. An interrupt during the sleep throws
        // out of call().
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!repository.isValid() && System.currentTimeMillis() < deadline) {
            Thread.sleep(POLL_MS);
        }
        return repository.isValid();
    }
}
