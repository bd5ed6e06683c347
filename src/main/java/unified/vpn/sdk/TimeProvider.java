package unified.vpn.sdk;

/**
 * Current time in milliseconds.
 */
public interface TimeProvider {
    /**
     * The wall clock by default; with one method, a lambda can replace it.
     */
    TimeProvider DEFAULT = System::currentTimeMillis;

    long provide();
}
