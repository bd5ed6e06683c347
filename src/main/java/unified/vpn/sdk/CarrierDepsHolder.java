/*
 * Holds three mutable string-keyed maps for carrier VPNs, backends and configs, each starting
 * empty.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

class CarrierDepsHolder {
    @NonNull
    final Map<String, CarrierVpn> vpns = new HashMap<>();

    final Map<String, CarrierBackend> backends = new HashMap<>();

    final Map<String, Config> configs = new HashMap<>();

    public CarrierDepsHolder() {

    }
}
