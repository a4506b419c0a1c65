// Replacement for Google Places: a place holding the requested fields only.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class Place {
    /**
     * Only three fields exist in this stub; Google Places defines many more, such as NAME and
     * ADDRESS.
     */
    public enum Field { ID, LAT_LNG, VIEWPORT }

    private final String id;
    private final LatLng latLng;
    private final LatLngBounds viewport;

    public Place(String id, LatLng latLng, LatLngBounds viewport) { this.id = id; this.latLng = latLng; this.viewport = viewport; }
    public String getId() { return id; }
    public LatLng getLatLng() { return latLng; }
    public LatLngBounds getViewport() { return viewport; }
}
