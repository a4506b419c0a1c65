// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): whether the camera follows the user location.
package com.mapbox.mapboxsdk.location.modes;

public final class CameraMode {
  public static final int NONE = 8;
  public static final int TRACKING_GPS = 34;

  private CameraMode() {
  }
}
