/*
 * Holds an optional starting bounds and an optional starting camera position as an immutable
 * value, with a Builder to assemble it and toBuilder() to copy and adjust an existing one. Neither
 * field is required or null-checked, so build() never throws, and an empty Builder gives an
 * instance whose two accessors both return null. equals and hashCode handle null fields
 * explicitly.
 */
package com.mapbox.mapboxsdk.plugins.offline.model;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

abstract class $AutoValue_RegionSelectionOptions extends RegionSelectionOptions {

  private final LatLngBounds startingBounds;
  private final CameraPosition statingCameraPosition;

  $AutoValue_RegionSelectionOptions(
      LatLngBounds startingBounds,
      CameraPosition statingCameraPosition) {
    this.startingBounds = startingBounds;
    this.statingCameraPosition = statingCameraPosition;
  }

  @Override
  public LatLngBounds startingBounds() {
    return startingBounds;
  }

  @Override
  public CameraPosition statingCameraPosition() {
    return statingCameraPosition;
  }

  @Override
  public String toString() {
    return "RegionSelectionOptions{"
        + "startingBounds=" + startingBounds + ", "
        + "statingCameraPosition=" + statingCameraPosition
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RegionSelectionOptions) {
      RegionSelectionOptions that = (RegionSelectionOptions) o;
      // Two null startingBounds count as equal, but a null on one side and a value on the other do
      // not; statingCameraPosition follows the same rule.
      return ((this.startingBounds == null) ? (that.startingBounds() == null) : this.startingBounds.equals(that.startingBounds()))
           && ((this.statingCameraPosition == null) ? (that.statingCameraPosition() == null) : this.statingCameraPosition.equals(that.statingCameraPosition()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // A null field adds 0 to the hash, so any two instances with both fields null share the same
    // hash.
    h$ ^= (startingBounds == null) ? 0 : startingBounds.hashCode();
    h$ *= 1000003;
    h$ ^= (statingCameraPosition == null) ? 0 : statingCameraPosition.hashCode();
    return h$;
  }

  @Override
  public RegionSelectionOptions.Builder toBuilder() {
    return new $AutoValue_RegionSelectionOptions.Builder(this);
  }

  static final class Builder extends RegionSelectionOptions.Builder {
    private LatLngBounds startingBounds;
    private CameraPosition statingCameraPosition;
    Builder() {
    }
    /**
     * Copies both fields from an existing instance for toBuilder(), nulls included.
     */
    private Builder(RegionSelectionOptions source) {
      this.startingBounds = source.startingBounds();
      this.statingCameraPosition = source.statingCameraPosition();
    }
    @Override
    public RegionSelectionOptions.Builder startingBounds(LatLngBounds startingBounds) {
      this.startingBounds = startingBounds;
      return this;
    }
    @Override
    public RegionSelectionOptions.Builder statingCameraPosition(CameraPosition statingCameraPosition) {
      this.statingCameraPosition = statingCameraPosition;
      return this;
    }
    @Override
    public RegionSelectionOptions build() {
      return new AutoValue_RegionSelectionOptions(
          this.startingBounds,
          this.statingCameraPosition);
    }
  }

}
