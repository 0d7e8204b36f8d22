package com.mitanix.dimelosdk.Models;

/**
 * A place sent in a message: a latitude and a longitude, in degrees.
 */
public class Location {
    public final double latitude;
    public final double longitude;

    public Location(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
