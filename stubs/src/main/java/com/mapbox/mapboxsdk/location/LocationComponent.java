// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): keeps activation, enabled state, render and camera modes and the last forced location; a tracking camera follows it.
package com.mapbox.mapboxsdk.location;

import android.location.Location;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class LocationComponent {
  private final MapboxMap mapboxMap;
  private LocationComponentActivationOptions activationOptions;
  private boolean enabled;
  private int renderMode = RenderMode.NORMAL;
  private int cameraMode = CameraMode.NONE;
  private Location lastLocation;

  public LocationComponent(MapboxMap mapboxMap) {
    this.mapboxMap = mapboxMap;
  }

  /**
   * Only stores the options in this stub; the SDK also builds the location layer on the style and
   * starts the location engine.
   */
  public void activateLocationComponent(LocationComponentActivationOptions options) {
    activationOptions = options;
  }

  public boolean isLocationComponentEnabled() {
    return enabled;
  }

  public void setLocationComponentEnabled(boolean enabled) {
    checkActivated();
    this.enabled = enabled;
  }

  public int getRenderMode() {
    checkActivated();
    return renderMode;
  }

  public void setRenderMode(int renderMode) {
    checkActivated();
    this.renderMode = renderMode;
  }

  public int getCameraMode() {
    checkActivated();
    return cameraMode;
  }

  public void setCameraMode(int cameraMode) {
    checkActivated();
    this.cameraMode = cameraMode;
  }

  public void forceLocationUpdate(Location location) {
    checkActivated();
    lastLocation = location;
    if (location != null && enabled && cameraMode == CameraMode.TRACKING_GPS) {
      CameraPosition.Builder camera = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude()));
      if (location.hasBearing()) camera.bearing(location.getBearing());
      // The camera jumps straight to the fix here, where the SDK animates its tracking camera.
      mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera.build()));
    }
  }

  public Location getLastKnownLocation() {
    return lastLocation;
  }

  private void checkActivated() {
    if (activationOptions == null) {
      throw new IllegalStateException("The LocationComponent has to be activated with activateLocationComponent first");
    }
  }
}
