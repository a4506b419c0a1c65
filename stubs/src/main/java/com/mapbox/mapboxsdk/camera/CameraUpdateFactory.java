// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): builds CameraUpdates; unset parts of a position keep the current camera, bounds are fitted into the view.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public final class CameraUpdateFactory {
  private CameraUpdateFactory() {
  }

  public static CameraUpdate newCameraPosition(CameraPosition position) {
    return map -> {
      CameraPosition now = map.getCameraPosition();
      return new CameraPosition(position.target != null ? position.target : now.target,
          position.zoom >= 0 ? position.zoom : now.zoom,
          position.bearing >= 0 ? position.bearing : now.bearing,
          position.padding != null ? position.padding : now.padding);
    };
  }

  public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
    return newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(zoom).build());
  }

  public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
    return newLatLngBounds(bounds, padding, padding, padding, padding);
  }

  public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int paddingLeft, int paddingTop,
                                             int paddingRight, int paddingBottom) {
    return map -> map.getCameraForLatLngBounds(bounds, new int[] {paddingLeft, paddingTop, paddingRight, paddingBottom});
  }
}
