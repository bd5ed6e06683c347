package unified.vpn.sdk;

/**
 * Handle of a listener registration; cancel stops the notifications.
 */
public interface ObservableSubscription {
    void cancel();
}
