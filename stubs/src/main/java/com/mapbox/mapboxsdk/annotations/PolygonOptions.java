// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): outline points and look of a legacy polygon.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
  final List<LatLng> points = new ArrayList<>();
  float alpha = 1;
  int strokeColor;
  int fillColor;

  public PolygonOptions addAll(Iterable<LatLng> points) {
    for (LatLng point : points) this.points.add(point);
    return this;
  }

  public PolygonOptions alpha(float alpha) {
    this.alpha = alpha;
    return this;
  }

  public PolygonOptions strokeColor(int color) {
    this.strokeColor = color;
    return this;
  }

  public PolygonOptions fillColor(int color) {
    this.fillColor = color;
    return this;
  }
}
