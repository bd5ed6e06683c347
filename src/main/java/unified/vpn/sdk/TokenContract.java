package unified.vpn.sdk;

import java.util.concurrent.TimeUnit;

/**
 * Holds token timing constants; the private constructor prevents instances.
 */
public final class TokenContract {
    /**
     * How long before its expiry a token already counts as expired.
     */
    public static final long TOKEN_WINDOW = TimeUnit.MINUTES.toMillis(5);

    private TokenContract() {
    }
}
