// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): a legacy polygon kept by its MapboxMap.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
  private List<LatLng> points;
  private final float alpha;
  private final int strokeColor;
  private final int fillColor;

  public Polygon(PolygonOptions options) {
    points = new ArrayList<>(options.points);
    alpha = options.alpha;
    strokeColor = options.strokeColor;
    fillColor = options.fillColor;
  }

  public List<LatLng> getPoints() {
    return new ArrayList<>(points);
  }

  public void setPoints(List<LatLng> points) {
    // Only replaces the stored copy here; the SDK also redraws the polygon on its map.
    this.points = new ArrayList<>(points);
  }

  @Override
  public String toString() {
    return "Polygon " + points + " alpha=" + alpha + " stroke=#" + Integer.toHexString(strokeColor)
        + " fill=#" + Integer.toHexString(fillColor);
  }
}
