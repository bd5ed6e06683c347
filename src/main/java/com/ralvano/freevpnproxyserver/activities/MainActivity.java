/*
 * Shows where the device appears to be online, the server list and the VPN state, and drives one
 * button that connects or disconnects. The server list comes from MainApp's static cache or,
 * failing that, from the backend, with an anonymous login first when needed. The SDK state
 * listener, added in onCreate and removed in onDestroy, feeds vpnStateChanged. That method keeps
 * the connect time in MainApp and starts a new LocationFetcher lookup after each connect or
 * disconnect. Everything shared between screens lives in MainApp's static fields, so it survives
 * the activity being recreated.
 */
package com.ralvano.freevpnproxyserver.activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.ralvano.freevpnproxyserver.MainApp;
import com.ralvano.freevpnproxyserver.R;
import com.ralvano.freevpnproxyserver.model.LocationData;
import com.ralvano.freevpnproxyserver.model.LocationWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import location.LocationFetcher;
import unified.vpn.sdk.AuthMethod;
import unified.vpn.sdk.AvailableLocations;
import unified.vpn.sdk.Backend;
import unified.vpn.sdk.Callback;
import unified.vpn.sdk.CompletableCallback;
import unified.vpn.sdk.ConnectionType;
import unified.vpn.sdk.HydraTransport;
import unified.vpn.sdk.Location;
import unified.vpn.sdk.SessionConfig;
import unified.vpn.sdk.TrackingConstants;
import unified.vpn.sdk.UnifiedSdk;
import unified.vpn.sdk.User;
import unified.vpn.sdk.VpnException;
import unified.vpn.sdk.VpnState;
import unified.vpn.sdk.VpnStateListener;

/**
 * Main screen: the device location, the server list, the VPN state and one button that connects to
 * the chosen server (the optimal one when none is chosen) and disconnects.
 */
public class MainActivity extends AppCompatActivity implements VpnStateListener {

    private static final String TAG = "MainActivity";

    public TextView locationText;
    public TextView stateText;
    public Button connectButton;
    public ListView serverList;
    public ArrayAdapter<LocationWrapper> adapter;
    /**
     * Starts at IDLE until the first vpnStateChanged call; it is written and read only on the UI
     * thread.
     */
    public VpnState state = VpnState.IDLE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        locationText = findViewById(R.id.location_text);
        stateText = findViewById(R.id.state_text);
        connectButton = findViewById(R.id.connect_button);
        serverList = findViewById(R.id.server_list);
        // Single-choice rows, so connect() can read the checked row as the chosen server.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice);
        serverList.setAdapter(adapter);
        connectButton.setOnClickListener(v -> {
            // Only IDLE means connect; any other state, including ones between idle and connected,
            // makes the click a disconnect.
            if (state == VpnState.IDLE) {
                connect();
            } else {
                disconnect();
            }
        });
        // Runs before any state callback, so the first screen reflects the IDLE default and
        // whatever MainApp already cached.
        showLocation();
        showState();
        // Reuses the cached list when there is one, so a recreated screen needs no backend round
        // trip.
        if (MainApp.serversCached && MainApp.servers != null) {
            showServers(MainApp.servers);
        } else {
            loadServers();
        }
        // Registered after the views exist because the callback touches them; onDestroy removes it
        // so the SDK stops calling a destroyed activity.
        UnifiedSdk.addVpnStateListener(this);
    }

    @Override
    public void onDestroy() {
        UnifiedSdk.removeVpnStateListener(this);
        super.onDestroy();
    }

    /**
     * Logs in anonymously when no user is logged in, then loads and caches the server list.
     */
    public void loadServers() {
        Backend backend = UnifiedSdk.getInstance().getBackend();
        // An existing session skips the login and goes straight to the location request.
        if (backend.isLoggedIn()) {
            fetchServers(backend);
            return;
        }
        backend.login(AuthMethod.anonymous(), new Callback<User>() {
            @Override
            public void success(@NonNull User user) {
                fetchServers(backend);
            }

            @Override
            public void failure(@NonNull VpnException e) {
                // A failed login is only logged; the list stays empty and nothing retries.
                Log.w(TAG, "Login failed: " + e.getMessage());
            }
        });
    }

    private void fetchServers(@NonNull Backend backend) {
        // Asks only for HYDRA_TCP locations, which matches the Hydra transport that connect()
        // requests.
        backend.locations(ConnectionType.HYDRA_TCP, new Callback<AvailableLocations>() {
            @Override
            public void success(@NonNull AvailableLocations availableLocations) {
                MainApp.cacheServers(availableLocations.getLocations());
                // The callback may arrive off the UI thread, and the adapter may only be changed
                // on it.
                runOnUiThread(() -> showServers(MainApp.servers));
            }

            @Override
            public void failure(@NonNull VpnException e) {
                Log.w(TAG, "Server list failed: " + e.getMessage());
            }
        });
    }

    private void showServers(@NonNull List<?> servers) {
        List<LocationWrapper> items = new ArrayList<>();
        for (Object server : servers) {
            // The list is untyped and each element is cast, so any element that is not a Location
            // throws ClassCastException.
            Location location = (Location) server;
            // The location name is used as a region code for the display name, for example "de"
            // becomes "DE" and then "Germany".
            String code = location.getName().toUpperCase(Locale.ROOT);
            String name = new Locale("", code).getDisplayCountry(Locale.ENGLISH);
            items.add(new LocationWrapper(location, code, name));
        }
        // Clearing first replaces the rows, so a repeated load does not duplicate them.
        adapter.clear();
        adapter.addAll(items);
    }

    /**
     * While connected the place seen through the VPN is shown, after a disconnect the place seen
     * then, otherwise the place found at start.
     */
    private void showLocation() {
        LocationData shown = MainApp.location;
        // Precedence: the VPN-side place while connected, then the place seen after the last
        // disconnect, then the place found at start.
        if (state == VpnState.CONNECTED && MainApp.selectedLocation != null) {
            shown = MainApp.selectedLocation;
        } else if (MainApp.disconnectedCached && MainApp.disconnectedLocation != null) {
            shown = MainApp.disconnectedLocation;
        }
        locationText.setText(shown != null
                ? getString(R.string.location_format, shown.toString())
                : getString(R.string.location_unknown));
    }

    private void showState() {
        stateText.setText(getString(R.string.state_format, state.name()));
        connectButton.setText(state == VpnState.IDLE ? R.string.connect : R.string.disconnect);
    }

    private void connect() {
        // With no row checked the SDK's optimal-country value is sent instead of a server name.
        int position = serverList.getCheckedItemPosition();
        String country = position == ListView.INVALID_POSITION
                ? UnifiedSdk.COUNTRY_OPTIMAL
                : adapter.getItem(position).getLocation().getName();
        SessionConfig session = new SessionConfig.Builder()
                .withReason(TrackingConstants.GprReasons.M_UI)
                .withTransport(HydraTransport.TRANSPORT_ID)
                .withVirtualLocation(country)
                .build();
        UnifiedSdk.getInstance().getVpn().start(session, new CompletableCallback() {
            @Override
            public void complete() {
                // Only logs; the state and button text change through vpnStateChanged, not here.
                Log.d(TAG, "Connected to " + (country.isEmpty() ? "optimal" : country));
            }

            @Override
            public void error(@NonNull VpnException e) {
                Log.w(TAG, "Connect failed: " + e.getMessage());
            }
        });
    }

    private void disconnect() {
        // The stop result is ignored; the listener reports the resulting IDLE state.
        UnifiedSdk.getInstance().getVpn().stop(TrackingConstants.GprReasons.M_UI, CompletableCallback.EMPTY);
    }

    @Override
    public void vpnStateChanged(@NonNull VpnState vpnState) {
        // SDK callbacks may come from another thread; state, MainApp fields and views are touched
        // only on the UI thread.
        runOnUiThread(() -> {
            // Comparing with the previous state reacts only to transitions, so a repeated
            // CONNECTED report does not start another lookup.
            VpnState previous = state;
            state = vpnState;
            if (vpnState == VpnState.IDLE) {
                // Clearing it on IDLE lets the next connection record a fresh time.
                MainApp.connectTime = 0;
            }
            // A screen opened while connected keeps the time the connection was made.
            if (vpnState == VpnState.CONNECTED && previous != VpnState.CONNECTED) {
                // Example: the activity is recreated while connected; state starts at IDLE, the
                // first report is CONNECTED, and the nonzero time stored earlier is kept.
                if (MainApp.connectTime == 0) {
                    MainApp.connectTime = System.currentTimeMillis();
                }
                updateLocation(true);
            } else if (vpnState == VpnState.IDLE && previous != VpnState.IDLE) {
                updateLocation(false);
            }
            showState();
            showLocation();
        });
    }

    @Override
    public void vpnError(@NonNull VpnException e) {
        Log.w(TAG, "VPN error: " + e.getMessage());
    }

    /**
     * Looks the device's place up again after a connect or disconnect and caches it.
     */
    private void updateLocation(boolean connected) {
        // The lookup has a 25-second call timeout; LocationFetcher answers on the main thread, so
        // showLocation here runs on the UI thread.
        new LocationFetcher(25).fetch(new Callback<LocationData>() {
            @Override
            public void success(@NonNull LocationData locationData) {
                if (connected) {
                    // The place seen through the tunnel goes into selectedLocation; after a
                    // disconnect it goes through the cache method instead.
                    MainApp.selectedLocation = locationData;
                } else {
                    MainApp.cacheDisconnectedLocation(locationData);
                }
                MainApp.lastUpdateTime = System.currentTimeMillis();
                showLocation();
            }

            @Override
            public void failure(@NonNull VpnException e) {
                Log.w(TAG, "Location update failed: " + e.getMessage());
            }
        });
    }
}
