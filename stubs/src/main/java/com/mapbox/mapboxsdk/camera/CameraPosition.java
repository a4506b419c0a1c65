// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): camera target, zoom, bearing and padding; a negative zoom/bearing or null target means "keep the current one". Parcelable.
package com.mapbox.mapboxsdk.camera;

import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.Arrays;
import java.util.Objects;

/**
 * No tilt is kept in this stub, unlike the SDK's CameraPosition, so neither equality nor the
 * parcel includes it.
 */
public final class CameraPosition implements Parcelable {
  public final LatLng target;
  public final double zoom;
  public final double bearing;
  public final double[] padding;

  public CameraPosition(LatLng target, double zoom, double bearing, double[] padding) {
    this.target = target;
    this.zoom = zoom;
    this.bearing = bearing;
    this.padding = padding;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof CameraPosition)) return false;
    CameraPosition c = (CameraPosition) o;
    return Objects.equals(target, c.target) && Double.compare(zoom, c.zoom) == 0
        && Double.compare(bearing, c.bearing) == 0 && Arrays.equals(padding, c.padding);
  }

  @Override
  public int hashCode() {
    return Objects.hash(target, zoom, bearing) * 31 + Arrays.hashCode(padding);
  }

  @Override
  public String toString() {
    return "Target: " + target + ", Zoom:" + zoom + ", Bearing:" + bearing + ", Padding:" + Arrays.toString(padding);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeParcelable(target, flags);
    out.writeDouble(zoom);
    out.writeDouble(bearing);
    out.writeDoubleArray(padding);
  }

  public static final Creator<CameraPosition> CREATOR = new Creator<CameraPosition>() {
    @Override
    public CameraPosition createFromParcel(Parcel in) {
      LatLng target = in.readParcelable(LatLng.class.getClassLoader());
      return new CameraPosition(target, in.readDouble(), in.readDouble(), in.createDoubleArray());
    }

    @Override
    public CameraPosition[] newArray(int size) {
      return new CameraPosition[size];
    }
  };

  public static final class Builder {
    private LatLng target;
    private double zoom = -1;
    private double bearing = -1;
    private double[] padding;

    public Builder target(LatLng target) {
      this.target = target;
      return this;
    }

    public Builder zoom(double zoom) {
      this.zoom = zoom;
      return this;
    }

    public Builder bearing(double bearing) {
      this.bearing = bearing;
      return this;
    }

    public Builder padding(double[] padding) {
      this.padding = padding;
      return this;
    }

    public CameraPosition build() {
      return new CameraPosition(target, zoom, bearing, padding);
    }
  }
}
