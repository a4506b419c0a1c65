// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): a style, bounds and zoom range; counts the 512 px tiles that cover it, Parcelable.
package com.mapbox.mapboxsdk.offline;

import android.os.Parcel;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/**
 * Offers getBounds but none of the real getters for style, zooms or pixel ratio. It adds a
 * package-private tileCount that sums, for each whole zoom from ceil(minZoom) to maxZoom, the grid
 * tiles covering the bounds, so the whole world at zooms 0 to 1 gives 1 + 4 = 5.
 */
public class OfflineTilePyramidRegionDefinition implements OfflineRegionDefinition {
  final String styleURL;
  final LatLngBounds bounds;
  final double minZoom;
  final double maxZoom;
  final float pixelRatio;

  public OfflineTilePyramidRegionDefinition(String styleURL, LatLngBounds bounds, double minZoom, double maxZoom,
                                            float pixelRatio) {
    this.styleURL = styleURL;
    this.bounds = bounds;
    this.minZoom = minZoom;
    this.maxZoom = maxZoom;
    this.pixelRatio = pixelRatio;
  }

  @Override
  public LatLngBounds getBounds() {
    return bounds;
  }

  long tileCount() {
    long count = 0;
    for (int z = (int) Math.ceil(minZoom); z <= maxZoom; z++) {
      int n = 1 << z;
      int west = tile((bounds.getLonWest() + 180) / 360, n);
      int east = tile((bounds.getLonEast() + 180) / 360, n);
      int north = tile(mercatorY(bounds.getLatNorth()), n);
      int south = tile(mercatorY(bounds.getLatSouth()), n);
      long columns = bounds.getLonWest() <= bounds.getLonEast() ? east - west + 1 : Math.min(n, n - west + east + 1L);
      count += columns * (south - north + 1);
    }
    return count;
  }

  private static double mercatorY(double latitude) {
    double lat = Math.toRadians(Math.max(-85.051128779806604, Math.min(85.051128779806604, latitude)));
    return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
  }

  private static int tile(double fraction, int n) {
    return Math.max(0, Math.min(n - 1, (int) Math.floor(fraction * n)));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(styleURL);
    out.writeParcelable(bounds, flags);
    out.writeDouble(minZoom);
    out.writeDouble(maxZoom);
    out.writeFloat(pixelRatio);
  }

  public static final Creator<OfflineTilePyramidRegionDefinition> CREATOR = new Creator<OfflineTilePyramidRegionDefinition>() {
    @Override
    public OfflineTilePyramidRegionDefinition createFromParcel(Parcel in) {
      return new OfflineTilePyramidRegionDefinition(in.readString(), in.readParcelable(LatLngBounds.class.getClassLoader()),
          in.readDouble(), in.readDouble(), in.readFloat());
    }

    @Override
    public OfflineTilePyramidRegionDefinition[] newArray(int size) {
      return new OfflineTilePyramidRegionDefinition[size];
    }
  };
}
