package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * Logs when the connection to the VPN service is made or lost.
 */
class RemoteVpnListenerImpl implements RemoteVpn.Listener {

    /**
     * Shares the RemoteVpn tag, so these lines appear with that class's own log.
     */
    @NonNull
    private static final Logger LOGGER = Logger.create("RemoteVpn");

    @Override
    public void onServiceConnected() {
        LOGGER.debug("Connected to the VPN service");
    }

    @Override
    public void onServiceDisconnected() {
        LOGGER.debug("Disconnected from the VPN service");
    }
}
