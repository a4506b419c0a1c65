// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): the area of the map the view shows.
package com.mapbox.mapboxsdk.geometry;

/**
 * Only the bounds are kept here; the SDK also gives the corner points farLeft, farRight, nearLeft
 * and nearRight.
 */
public class VisibleRegion {
  public final LatLngBounds latLngBounds;

  public VisibleRegion(LatLngBounds latLngBounds) {
    this.latLngBounds = latLngBounds;
  }
}
