/*
 * An immutable holder that pairs an SDK Location with a country code and a display name for the
 * UI.
 */
package com.ralvano.freevpnproxyserver.model;

import unified.vpn.sdk.Location;

/**
 * Wrapper around a Location with its country code and display name
 */
public class LocationWrapper {
    private final Location location;
    private final String countryCode;
    private final String displayName;

    public LocationWrapper(Location location, String countryCode, String displayName) {
        this.location = location;
        this.countryCode = countryCode;
        this.displayName = displayName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getDisplayName() {
        return displayName;
    }


    public Location getLocation() {
        return location;
    }

    @Override
    public String toString() {
        // Example: code "DE" and name "Germany" give "DE (Germany)". A null field prints as
        // "null".
        return countryCode + " (" + displayName + ")";
    }
}
