/*
 * Adds Android Parcel support to RegionSelectionOptions by writing its two parcelable fields in
 * order and reading them back through CREATOR.
 */
package com.mapbox.mapboxsdk.plugins.offline.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

final class AutoValue_RegionSelectionOptions extends $AutoValue_RegionSelectionOptions {

  AutoValue_RegionSelectionOptions(
      LatLngBounds startingBounds,
      CameraPosition statingCameraPosition) {
    super(startingBounds, statingCameraPosition);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Either field may be null; Parcel.writeParcelable records a null marker, and readParcelable
    // then returns null, so a null field survives the round trip.
    dest.writeParcelable(startingBounds(), flags);
    dest.writeParcelable(statingCameraPosition(), flags);
  }

  public static final Parcelable.Creator<AutoValue_RegionSelectionOptions> CREATOR = new Parcelable.Creator<AutoValue_RegionSelectionOptions>() {
    @Override
    public AutoValue_RegionSelectionOptions createFromParcel(Parcel in) {
      // The reads follow the write order: bounds first, then camera position.
      return new AutoValue_RegionSelectionOptions(
          in.readParcelable(RegionSelectionOptions.class.getClassLoader()),
          in.readParcelable(RegionSelectionOptions.class.getClassLoader()));
    }

    @Override
    public AutoValue_RegionSelectionOptions[] newArray(int size) {
      return new AutoValue_RegionSelectionOptions[size];
    }
  };
}
