// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): receives the MapboxMap from MapView.getMapAsync.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
  void onMapReady(MapboxMap mapboxMap);
}
