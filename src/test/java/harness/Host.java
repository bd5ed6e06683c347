package harness;

import com.ralvano.freevpnproxyserver.MainApp;

import org.robolectric.shadows.ShadowVpnService;

import java.util.Collections;

import backend.BackendServer;
import geoip.GeoIpServer;
import location.LocationFetcher;
import unified.vpn.sdk.DefaultCaptivePortalChecker;
import unified.vpn.sdk.UnifiedSdk;

/**
 * Starts the backend and geo-IP stand-ins on loopback (once per sandbox), points the app at them
 * through its own settings and grants the VPN permission, as a device with network would.
 */
public final class Host {
    public static BackendServer backend;
    public static GeoIpServer geoIp;

    private Host() {
    }

    public static void start() throws Exception {
        // The servers start once and stay up for the sandbox; later calls only re-point and reset.
        if (backend == null) {
            backend = BackendServer.start();
            geoIp = new GeoIpServer();
        }
        // Set on every call because a test may point LocationFetcher.serviceUrl elsewhere.
        LocationFetcher.serviceUrl = geoIp.url();
        UnifiedSdk.update(Collections.singletonList(backend.getUrl()));
        DefaultCaptivePortalChecker.url = backend.getUrl() + "/generate_204";
        // A null prepare result means the VPN permission counts as granted, so no consent screen
        // is needed.
        ShadowVpnService.setPrepareResult(null);
        // MainApp's static fields outlive a test; cleared so each test sees a fresh start.
        MainApp.location = null;
        MainApp.selectedLocation = null;
        MainApp.disconnectedLocation = null;
        MainApp.disconnectedCached = false;
        MainApp.servers = null;
        MainApp.serversCached = false;
        MainApp.connectTime = 0;
        MainApp.lastUpdateTime = 0;
    }
}
