// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): Web Mercator math (512 px tiles times the pixel ratio) from the camera and the view size.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.view.View;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

/**
 * Positions are computed in Java from the camera's target, zoom, bearing and padding, with
 * 512-pixel tiles scaled by screen density, and camera tilt plays no part, unlike the real SDK's
 * native renderer. The visible region is only the box around the four unprojected view corners,
 * widened to every longitude once it spans 360 degrees.
 */
public class Projection {
  static final double MAX_LATITUDE = 85.051128779806604;
  private final MapboxMap map;
  private final View view;

  Projection(MapboxMap map, View view) {
    this.map = map;
    this.view = view;
  }

  public PointF toScreenLocation(LatLng latLng) {
    CameraPosition camera = map.getCameraPosition();
    double size = worldSize(camera.zoom);
    double dx = x(latLng.getLongitude(), size) - x(camera.target.getLongitude(), size);
    dx -= size * Math.round(dx / size);
    double dy = y(latLng.getLatitude(), size) - y(camera.target.getLatitude(), size);
    double b = Math.toRadians(camera.bearing);
    return new PointF((float) (centerX(camera) + dx * Math.cos(b) + dy * Math.sin(b)),
        (float) (centerY(camera) - dx * Math.sin(b) + dy * Math.cos(b)));
  }

  public LatLng fromScreenLocation(PointF point) {
    LatLng latLng = unproject(point);
    return new LatLng(latLng.getLatitude(), wrap(latLng.getLongitude()));
  }

  public VisibleRegion getVisibleRegion() {
    float w = view.getWidth();
    float h = view.getHeight();
    double north = -90, south = 90, east = Double.NEGATIVE_INFINITY, west = Double.POSITIVE_INFINITY;
    for (PointF corner : new PointF[] {new PointF(0, 0), new PointF(w, 0), new PointF(0, h), new PointF(w, h)}) {
      LatLng latLng = unproject(corner);
      north = Math.max(north, latLng.getLatitude());
      south = Math.min(south, latLng.getLatitude());
      east = Math.max(east, latLng.getLongitude());
      west = Math.min(west, latLng.getLongitude());
    }
    return new VisibleRegion(east - west >= 360
        ? LatLngBounds.from(north, 180, south, -180) : LatLngBounds.from(north, wrap(east), south, wrap(west)));
  }

  private LatLng unproject(PointF point) {
    CameraPosition camera = map.getCameraPosition();
    double size = worldSize(camera.zoom);
    double sx = point.x - centerX(camera);
    double sy = point.y - centerY(camera);
    double b = Math.toRadians(camera.bearing);
    double px = x(camera.target.getLongitude(), size) + sx * Math.cos(b) - sy * Math.sin(b);
    double py = y(camera.target.getLatitude(), size) + sx * Math.sin(b) + sy * Math.cos(b);
    return latLng(px, Math.max(0, Math.min(size, py)), size);
  }

  double worldSize(double zoom) {
    return 512 * Math.pow(2, zoom) * view.getResources().getDisplayMetrics().density;
  }

  private double centerX(CameraPosition camera) {
    double[] p = camera.padding;
    return p == null ? view.getWidth() / 2.0 : (p[0] + view.getWidth() - p[2]) / 2;
  }

  private double centerY(CameraPosition camera) {
    double[] p = camera.padding;
    return p == null ? view.getHeight() / 2.0 : (p[1] + view.getHeight() - p[3]) / 2;
  }

  static double x(double longitude, double worldSize) {
    return (longitude + 180) / 360 * worldSize;
  }

  static double y(double latitude, double worldSize) {
    double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
    return (0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI)) * worldSize;
  }

  static LatLng latLng(double x, double y, double worldSize) {
    return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize)))), x / worldSize * 360 - 180);
  }

  static double wrap(double longitude) {
    return longitude >= -180 && longitude <= 180 ? longitude : ((longitude + 180) % 360 + 360) % 360 - 180;
  }
}
