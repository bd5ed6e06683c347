/*
 * Receives byte counts, sent first and received second.
 */
package unified.vpn.sdk;

public interface TrafficListener {

    void onTrafficUpdate(long bytesTx, long bytesRx);
}
