/*
 * Single-method listener that takes an event as an untyped Object, so implementers check its type
 * themselves.
 */
package unified.vpn.sdk;

public interface BusListener {

    void onReceiveEvent(Object any);
}
