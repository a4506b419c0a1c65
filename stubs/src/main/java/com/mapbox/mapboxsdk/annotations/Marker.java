// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): a legacy marker kept by its MapboxMap.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class Marker {
  private final MapboxMap mapboxMap;
  private final long id;
  private final LatLng position;
  private Icon icon;

  public Marker(MapboxMap mapboxMap, long id, MarkerOptions options) {
    this.mapboxMap = mapboxMap;
    this.id = id;
    this.position = options.position;
    this.icon = options.icon;
  }

  public long getId() {
    return id;
  }

  public LatLng getPosition() {
    return position;
  }

  public Icon getIcon() {
    return icon;
  }

  public void setIcon(Icon icon) {
    // Only stores the icon here; the SDK also updates the marker on its map.
    this.icon = icon;
  }

  public void remove() {
    mapboxMap.removeMarker(this);
  }
}
