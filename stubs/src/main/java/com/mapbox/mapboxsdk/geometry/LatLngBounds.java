// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): a north/east/south/west box (west > east crosses the date line), Parcelable; field names match the SDK's so Gson output is unchanged.
package com.mapbox.mapboxsdk.geometry;

import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.exceptions.InvalidLatLngBoundsException;

import java.util.ArrayList;
import java.util.List;

public class LatLngBounds implements Parcelable {
  private final double latitudeNorth;
  private final double latitudeSouth;
  private final double longitudeEast;
  private final double longitudeWest;

  LatLngBounds(double north, double east, double south, double west) {
    this.latitudeNorth = north;
    this.longitudeEast = east;
    this.latitudeSouth = south;
    this.longitudeWest = west;
  }

  /**
   * No checks are made here; the SDK's from throws IllegalArgumentException for a NaN or
   * out-of-range latitude, or for a south latitude above the north one.
   */
  public static LatLngBounds from(double latNorth, double lonEast, double latSouth, double lonWest) {
    return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
  }

  public static LatLngBounds world() {
    return from(90, 180, -90, -180);
  }

  public double getLatNorth() {
    return latitudeNorth;
  }

  public double getLatSouth() {
    return latitudeSouth;
  }

  public double getLonEast() {
    return longitudeEast;
  }

  public double getLonWest() {
    return longitudeWest;
  }

  public LatLng getNorthEast() {
    return new LatLng(latitudeNorth, longitudeEast);
  }

  public LatLng getSouthWest() {
    return new LatLng(latitudeSouth, longitudeWest);
  }

  public LatLng getNorthWest() {
    return new LatLng(latitudeNorth, longitudeWest);
  }

  public LatLng getSouthEast() {
    return new LatLng(latitudeSouth, longitudeEast);
  }

  public double getLatitudeSpan() {
    return Math.abs(latitudeNorth - latitudeSouth);
  }

  public double getLongitudeSpan() {
    double span = longitudeEast - longitudeWest;
    return span >= 0 ? span : span + 360;
  }

  public LatLng getCenter() {
    double lon = longitudeWest + getLongitudeSpan() / 2;
    return new LatLng((latitudeNorth + latitudeSouth) / 2, lon > 180 ? lon - 360 : lon);
  }

  public boolean contains(LatLng latLng) {
    double lat = latLng.getLatitude();
    return lat <= latitudeNorth && lat >= latitudeSouth && containsLongitude(latLng.getLongitude());
  }

  public boolean contains(LatLngBounds other) {
    return other.latitudeNorth <= latitudeNorth && other.latitudeSouth >= latitudeSouth
        && containsLongitude(other.longitudeWest) && containsLongitude(other.longitudeEast)
        && other.getLongitudeSpan() <= getLongitudeSpan();
  }

  private boolean containsLongitude(double lon) {
    return longitudeWest <= longitudeEast
        ? lon >= longitudeWest && lon <= longitudeEast
        : lon >= longitudeWest || lon <= longitudeEast;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof LatLngBounds)) return false;
    LatLngBounds b = (LatLngBounds) o;
    return Double.compare(latitudeNorth, b.latitudeNorth) == 0 && Double.compare(latitudeSouth, b.latitudeSouth) == 0
        && Double.compare(longitudeEast, b.longitudeEast) == 0 && Double.compare(longitudeWest, b.longitudeWest) == 0;
  }

  @Override
  public int hashCode() {
    int h = Double.hashCode(latitudeNorth);
    h = 31 * h + Double.hashCode(latitudeSouth);
    h = 31 * h + Double.hashCode(longitudeEast);
    return 31 * h + Double.hashCode(longitudeWest);
  }

  @Override
  public String toString() {
    return "N:" + latitudeNorth + "; E:" + longitudeEast + "; S:" + latitudeSouth + "; W:" + longitudeWest;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeDouble(latitudeNorth);
    out.writeDouble(longitudeEast);
    out.writeDouble(latitudeSouth);
    out.writeDouble(longitudeWest);
  }

  public static final Creator<LatLngBounds> CREATOR = new Creator<LatLngBounds>() {
    @Override
    public LatLngBounds createFromParcel(Parcel in) {
      return new LatLngBounds(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
    }

    @Override
    public LatLngBounds[] newArray(int size) {
      return new LatLngBounds[size];
    }
  };

  public static final class Builder {
    private final List<LatLng> latLngs = new ArrayList<>();

    public Builder include(LatLng latLng) {
      latLngs.add(latLng);
      return this;
    }

    public Builder includes(List<LatLng> latLngs) {
      this.latLngs.addAll(latLngs);
      return this;
    }

    public LatLngBounds build() {
      if (latLngs.size() < 2) {
        throw new InvalidLatLngBoundsException(latLngs.size());
      }
      double north = Double.NEGATIVE_INFINITY, south = Double.POSITIVE_INFINITY;
      double east = Double.NEGATIVE_INFINITY, west = Double.POSITIVE_INFINITY;
      for (LatLng p : latLngs) {
        north = Math.max(north, p.getLatitude());
        south = Math.min(south, p.getLatitude());
        east = Math.max(east, p.getLongitude());
        west = Math.min(west, p.getLongitude());
      }
      return new LatLngBounds(north, east, south, west);
    }
  }
}
