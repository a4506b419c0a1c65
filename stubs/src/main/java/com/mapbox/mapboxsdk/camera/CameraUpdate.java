// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): turns the map's current camera into the new one.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {
  CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
