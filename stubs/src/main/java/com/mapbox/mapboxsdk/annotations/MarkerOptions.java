// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): position and icon for a legacy marker.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class MarkerOptions {
  LatLng position;
  Icon icon;

  public MarkerOptions position(LatLng position) {
    this.position = position;
    return this;
  }

  public MarkerOptions icon(Icon icon) {
    this.icon = icon;
    return this;
  }
}
