/*
 * Drives network detection through Robolectric's shadowed ConnectivityManager and WifiManager: the
 * status provider and the network type source are checked as the test switches between mobile,
 * Wi-Fi of several security types, a VPN over another network and no network at all. CNL lists
 * stored through UnifiedSdk are matched against the current network, and network callbacks held by
 * the shadow are invoked by hand to check that only an enabling config posts a StateSwitchEvent
 * and that a ConnectionObserver adds and removes its own callback. setUp starts the Host backend
 * and takes the shadow; useWifi, cnl and storeCnl set up each case.
 */
package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unified.vpn.sdk.Answer.idleFor;
import static unified.vpn.sdk.Answer.until;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.gson.Gson;
import com.ralvano.freevpnproxyserver.MainApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import harness.DeviceRunner;
import harness.Host;

/**
 * The network rules: network status and type from the shadowed connectivity,
 * network changes from the connectivity callbacks, CNL matching and the CNL switch.
 */
@RunWith(DeviceRunner.class)
public class NetworkRulesTest {
    /**
     * Lower case here while byBssid stores it upper case, so a match shows BSSIDs are compared
     * without regard to case.
     */
    private static final String BSSID = "aa:bb:cc:dd:ee:01";
    private static final Gson GSON = new Gson();

    /**
     * Set again in setUp for each test; the shadow is the handle used to change what the platform
     * reports.
     */
    private ConnectivityManager connectivity;
    private ShadowConnectivityManager shadowConnectivity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowConnectivity = shadowOf(connectivity);
    }

    @Test
    public void networkStatusAndTypeFollowConnectivity() {
        BaseNetworkStatusProvider provider = DepsLocator.instance().provide(BaseNetworkStatusProvider.class);
        NetworkTypeSource source = DepsLocator.instance().provide(NetworkTypeSourceFactory.class)
                .create(Executors.newSingleThreadScheduledExecutor());
        // the source is made once per process; it reads the Wi-Fi of the context it was made with
        WifiManager sourceWifi = ((NetworkTypeSourceCompat) source).managerProvider.getWifiManager();

        // Robolectric starts on a connected mobile network
        assertEquals(SdkNetworkStatus.TYPE.MOBILE, provider.getNetworkStatus().getType());
        assertEquals(NetworkStatus.GenericNetworkType.MOBILE, source.getGenericNetworkType(null));
        // The default mobile network is expected to report EDGE as its detailed type.
        assertEquals(NetworkStatus.NetworkType.EDGE, source.getDetailedNetworkType());

        // The provider and the source each hold a WifiManager, and both need the same connection
        // info.
        useWifi("home", WifiInfo.SECURITY_TYPE_PSK, provider.wifiManager, sourceWifi);
        SdkNetworkStatus wifi = provider.getNetworkStatus();
        assertEquals(SdkNetworkStatus.TYPE.WIFI, wifi.getType());
        assertEquals("home", wifi.getSsid());
        assertEquals(BSSID, wifi.getBssid());
        assertEquals(SdkNetworkStatus.SECURITY.SECURE, wifi.getSecurity());
        assertEquals(NetworkStatus.GenericNetworkType.WIFI, source.getNetworkStatus().getGenericNetworkType());
        assertEquals(NetworkStatus.Security.SECURE, source.getNetworkSecurity());
        assertEquals(NetworkStatus.NetworkType.WiFi, source.getDetailedNetworkType());
        // The raw type is the platform transport constant, not the SDK enum.
        assertEquals(NetworkCapabilities.TRANSPORT_WIFI, source.getNetworkTypeRaw(null));

        useWifi("cafe", WifiInfo.SECURITY_TYPE_OPEN, provider.wifiManager, sourceWifi);
        assertEquals(SdkNetworkStatus.SECURITY.OPEN, provider.getNetworkStatus().getSecurity());
        assertEquals(NetworkStatus.Security.OPEN, source.getNetworkSecurity());
        // An empty SSID with unknown security gives UNKNOWN security.
        useWifi("", WifiInfo.SECURITY_TYPE_UNKNOWN, provider.wifiManager, sourceWifi);
        assertEquals(SdkNetworkStatus.SECURITY.UNKNOWN, provider.getNetworkStatus().getSecurity());

        // a VPN over Wi-Fi: the CNL rules look at the network under it
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cellular).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Network mobileNetwork = null;
        // The active network gets VPN capabilities and every other network gets cellular with
        // internet, giving a VPN running over mobile data.
        for (Network network : connectivity.getAllNetworks()) {
            if (network.equals(connectivity.getActiveNetwork())) {
                shadowConnectivity.setNetworkCapabilities(network, vpn);
            } else {
                mobileNetwork = network;
                shadowConnectivity.setNetworkCapabilities(network, cellular);
            }
        }
        // MOBILE comes from the network under the VPN, not from the VPN itself.
        assertEquals(SdkNetworkStatus.TYPE.MOBILE, provider.getNetworkStatus().getType());
        // Once the underlying network loses its capabilities the VPN alone counts as no network.
        shadowConnectivity.setNetworkCapabilities(mobileNetwork, ShadowNetworkCapabilities.newInstance());
        assertEquals(SdkNetworkStatus.TYPE.NONE, provider.getNetworkStatus().getType());

        // no network at all
        shadowConnectivity.setActiveNetworkInfo(null);
        assertEquals(SdkNetworkStatus.TYPE.NONE, provider.getNetworkStatus().getType());
        assertEquals("", provider.getNetworkStatus().getSsid());
        assertEquals(NetworkStatus.GenericNetworkType.NONE, source.getGenericNetworkType(null));
        assertEquals(NetworkStatus.NetworkType.NO_CONNECTION, source.getDetailedNetworkType());
        // With no network, the raw type falls back to the code of GenericNetworkType.NONE.
        assertEquals(NetworkStatus.GenericNetworkType.NONE.code(), source.getNetworkTypeRaw(null));
    }

    @Test
    public void cnlConfigsMatchTheCurrentNetwork() {
        BaseNetworkStatusProvider provider = DepsLocator.instance().provide(BaseNetworkStatusProvider.class);
        CnlConfigService service = DepsLocator.instance().provide(CnlConfigService.class);
        // Matches only a secure Wi-Fi named home and asks to disable the VPN.
        CnlConfig home = cnl(CnlConfig.NetworkType.WIFI, "home", null, CnlConfig.Authorization.SECURE, CnlConfig.Action.DISABLE);
        // Matches by BSSID alone, with no type, SSID or authorization.
        CnlConfig byBssid = cnl(null, null, BSSID.toUpperCase(), null, CnlConfig.Action.ENABLE);
        CnlConfig openWifi = cnl(CnlConfig.NetworkType.WIFI, null, null, CnlConfig.Authorization.OPEN, CnlConfig.Action.ENABLE);
        CnlConfig mobile = cnl(CnlConfig.NetworkType.MOBILE, null, null, null, CnlConfig.Action.ENABLE);
        // Stored in this order; the matches below come back in the same order.
        storeCnl(home, byBssid, openWifi, mobile);

        // On the default mobile network only the mobile config matches.
        assertEquals(json(mobile), json(service.matchingConfigs(MainApp.carrierId).toArray()));
        // an unknown carrier has no list
        assertEquals(Collections.emptyList(), service.matchingConfigs("no-such-carrier"));

        useWifi("home", WifiInfo.SECURITY_TYPE_PSK, provider.wifiManager);
        // Secure Wi-Fi home matches home by SSID and security and byBssid by BSSID; openWifi needs
        // an open network.
        assertEquals(json(home, byBssid), json(service.matchingConfigs(MainApp.carrierId).toArray()));
        useWifi("home", WifiInfo.SECURITY_TYPE_OPEN, provider.wifiManager);
        // Same SSID but open: home now fails on authorization and openWifi matches instead.
        assertEquals(json(byBssid, openWifi), json(service.matchingConfigs(MainApp.carrierId).toArray()));

        shadowConnectivity.setActiveNetworkInfo(null);
        // Without a network nothing matches, not even the BSSID rule.
        assertEquals(Collections.emptyList(), service.matchingConfigs(MainApp.carrierId));
    }

    @Test
    public void networkChangesReachTheCnlSwitch() {
        EventBus bus = DepsLocator.instance().provide(EventBus.class);
        List<StateSwitchEvent> switches = new CopyOnWriteArrayList<>();
        bus.register(event -> {
            if (event instanceof StateSwitchEvent) {
                switches.add((StateSwitchEvent) event);
            }
        });
        // A copy of the callbacks the SDK has registered so far, so calling them cannot be
        // affected by later registrations.
        List<ConnectivityManager.NetworkCallback> callbacks = new ArrayList<>(shadowConnectivity.getNetworkCallbacks());
        assertFalse(callbacks.isEmpty());
        Network network = connectivity.getActiveNetwork();

        // a trusted network, a lost network and no list at all leave an idle VPN alone
        storeCnl(cnl(CnlConfig.NetworkType.MOBILE, null, null, null, CnlConfig.Action.DISABLE));
        callbacks.forEach(callback -> callback.onAvailable(network));
        callbacks.forEach(callback -> callback.onLost(network));
        storeCnl();
        callbacks.forEach(callback -> callback.onAvailable(network));
        // Gives asynchronous handling a second to post anything before checking that nothing was
        // posted.
        idleFor(1000);
        assertTrue(switches.isEmpty());

        // a network whose config enables the VPN asks for it to be on
        storeCnl(cnl(CnlConfig.NetworkType.MOBILE, null, null, null, CnlConfig.Action.ENABLE));
        callbacks.forEach(callback -> callback.onAvailable(network));
        until(() -> !switches.isEmpty());
        // The switch asks for CONNECTED and carries a session config with the app's carrier id.
        assertEquals(VpnState.CONNECTED, switches.get(0).getState().first);
        assertEquals(MainApp.carrierId, switches.get(0).getState().second.getCarrierId());

        // an observer holds the system callback while it has listeners and reports both changes
        ConnectionObserver observer = ConnectionObserverFactory.DEFAULT.create(
                RuntimeEnvironment.getApplication(), Executors.newSingleThreadScheduledExecutor());
        Set<ConnectivityManager.NetworkCallback> before = new HashSet<>(shadowConnectivity.getNetworkCallbacks());
        List<Boolean> seen = new CopyOnWriteArrayList<>();
        ConnectionSubscription subscription = observer.start("test", info -> seen.add(info.isConnected()));
        Set<ConnectivityManager.NetworkCallback> added = new HashSet<>(shadowConnectivity.getNetworkCallbacks());
        added.removeAll(before);
        // Exactly one callback is new, so the one the observer registered is known.
        assertEquals(1, added.size());
        added.iterator().next().onAvailable(network);
        added.iterator().next().onLost(network);
        until(() -> seen.size() == 2);
        // onAvailable is seen as connected and onLost as not, in call order.
        assertEquals(Arrays.asList(true, false), seen);
        subscription.cancel();
        // Cancelling the subscription removes the observer's callback, restoring the set as it
        // was.
        assertEquals(before, new HashSet<>(shadowConnectivity.getNetworkCallbacks()));
    }

    @Test
    public void aProtectedFactorySocketIsConnectedToItsEndpoint() throws Exception {
        // Port 0 lets the system pick a free port; try-with-resources closes both the socket and
        // the server.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             DelegateSocket socket = new DelegateSocket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            // The socket is connected by its constructor, to the port given.
            assertTrue(socket.isConnected());
            assertEquals(server.getLocalPort(), socket.getPort());
        }
    }

    private static CnlConfig cnl(CnlConfig.NetworkType type, String ssid, String bssid,
                                 CnlConfig.Authorization authorization, CnlConfig.Action action) {
        // Built as a map and converted by Gson so the config goes through the same deserialization
        // as stored lists; null fields are left out of the tree, while SSID and BSSID become an
        // empty or one-element list.
        Map<String, Object> json = new HashMap<>();
        json.put("type", type);
        json.put("ssid", ssid == null ? Collections.emptyList() : Collections.singletonList(ssid));
        json.put("bssid", bssid == null ? Collections.emptyList() : Collections.singletonList(bssid));
        json.put("authorized", authorization);
        json.put("action", action);
        return GSON.fromJson(GSON.toJsonTree(json), CnlConfig.class);
    }

    /** CnlConfig has no equals: configs are compared as the JSON they are stored as. */
    private static String json(Object... configs) {
        return GSON.toJson(configs);
    }

    private static void storeCnl(CnlConfig... configs) {
        // With no arguments this stores an empty list; the update has to succeed for the test to
        // go on.
        assertNull(new Answer<Void>().run(a -> UnifiedSdk.getInstance().getCnl().updateList(Arrays.asList(configs), a)).error);
    }

    private void useWifi(String ssid, int security, WifiManager... managers) {
        // Makes the active network a connected Wi-Fi before the Wi-Fi details are set.
        shadowConnectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        WifiInfo info = new WifiInfo.Builder()
                .setSsid(ssid.getBytes(StandardCharsets.UTF_8))
                .setBssid(BSSID)
                .setCurrentSecurityType(security)
                .build();
        // Every manager given gets the same info, so the provider and the source agree.
        for (WifiManager manager : managers) {
            shadowOf(manager).setConnectionInfo(info);
        }
    }
}
