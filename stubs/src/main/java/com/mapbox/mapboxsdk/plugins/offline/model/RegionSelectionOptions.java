// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): starting area for region selection; the app's AutoValue classes implement it.
package com.mapbox.mapboxsdk.plugins.offline.model;

import android.os.Parcelable;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public abstract class RegionSelectionOptions implements Parcelable {
  public abstract LatLngBounds startingBounds();

  public abstract CameraPosition statingCameraPosition();

  public abstract Builder toBuilder();

  public abstract static class Builder {
    public abstract Builder startingBounds(LatLngBounds startingBounds);

    public abstract Builder statingCameraPosition(CameraPosition statingCameraPosition);

    public abstract RegionSelectionOptions build();
  }
}
