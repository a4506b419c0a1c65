// Replacement for Google Maps model: a latitude/longitude pair, as given by the Places replacement.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude, longitude;
    public LatLng(double latitude, double longitude) { this.latitude = latitude; this.longitude = longitude; }
}
