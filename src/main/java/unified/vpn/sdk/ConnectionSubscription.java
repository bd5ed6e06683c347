package unified.vpn.sdk;

/**
 * Handle of one listener started on a ConnectionObserver; cancel stops its reports.
 */
public interface ConnectionSubscription {

    /**
     * The last cancel among an observer's listeners unregisters its network callback.
     */
    void cancel();
}
