package com.ralvano.freevpnproxyserver.model;

/**
 * The place the device appears at on the internet: its public IP and the country and city a geo-IP
 * service gives for it.
 */
public class LocationData {
    private final String ip;
    private final String country;
    private final String city;

    public LocationData(String ip, String country, String city) {
        this.ip = ip;
        this.country = country;
        this.city = city;
    }

    /**
     * Formats as city, country and IP, e.g. "Berlin, Germany (203.0.113.7)".
     */
    @Override
    public String toString() {
        return city + ", " + country + " (" + ip + ")";
    }
}
