// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): keeps the camera (moves are instant, then onFinish), style, listeners, legacy markers/polygons, UI settings and location component; queries GeoJSON features on screen.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.GeometryCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MapboxMap {
  private static final double MIN_ZOOM = 0;
  private final MapView mapView;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Projection projection;
  private final UiSettings uiSettings = new UiSettings();
  private final LocationComponent locationComponent = new LocationComponent(this);
  private CameraPosition camera = new CameraPosition(new LatLng(), 0, 0, new double[4]);
  private double maxZoom = 25.5;
  private Style style;
  private boolean styleLoaded;
  private final List<Style.OnStyleLoaded> awaitingStyle = new ArrayList<>();
  private final List<OnMapClickListener> clickListeners = new CopyOnWriteArrayList<>();
  private final List<OnMapLongClickListener> longClickListeners = new CopyOnWriteArrayList<>();
  private final List<OnCameraMoveListener> cameraMoveListeners = new CopyOnWriteArrayList<>();
  private OnMarkerClickListener markerClickListener;
  private final List<Marker> markers = new ArrayList<>();
  private final List<com.mapbox.mapboxsdk.annotations.Polygon> polygons = new ArrayList<>();
  private long nextMarkerId;

  MapboxMap(MapView mapView) {
    this.mapView = mapView;
    this.projection = new Projection(this, mapView);
  }

  public Style getStyle() {
    return styleLoaded ? style : null;
  }

  public void getStyle(Style.OnStyleLoaded onStyleLoaded) {
    if (styleLoaded) {
      onStyleLoaded.onStyleLoaded(style);
    } else {
      awaitingStyle.add(onStyleLoaded);
    }
  }

  public void setStyle(String uri) {
    setStyle(new Style.Builder().fromUri(uri), null);
  }

  public void setStyle(Style.Builder builder, Style.OnStyleLoaded onStyleLoaded) {
    Style next = builder.build();
    style = next;
    styleLoaded = false;
    handler.post(() -> {
      if (style != next) return;
      styleLoaded = true;
      if (onStyleLoaded != null) onStyleLoaded.onStyleLoaded(next);
      List<Style.OnStyleLoaded> waiting = new ArrayList<>(awaitingStyle);
      awaitingStyle.clear();
      for (Style.OnStyleLoaded callback : waiting) callback.onStyleLoaded(next);
    });
  }

  public CameraPosition getCameraPosition() {
    return camera;
  }

  public void moveCamera(CameraUpdate update) {
    applyCamera(update, null);
  }

  public void easeCamera(CameraUpdate update, int durationMs) {
    applyCamera(update, null);
  }

  public void easeCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
    applyCamera(update, callback);
  }

  public void animateCamera(CameraUpdate update) {
    applyCamera(update, null);
  }

  public void animateCamera(CameraUpdate update, int durationMs) {
    applyCamera(update, null);
  }

  public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
    applyCamera(update, callback);
  }

  /**
   * The duration arguments go unused and nothing can interrupt a move, so onCancel is never
   * called. Move listeners hear one onCameraMove per call, while the SDK fires it on each
   * animation frame.
   */
  private void applyCamera(CameraUpdate update, CancelableCallback callback) {
    CameraPosition next = update.getCameraPosition(this);
    double lat = Math.max(-Projection.MAX_LATITUDE, Math.min(Projection.MAX_LATITUDE, next.target.getLatitude()));
    camera = new CameraPosition(new LatLng(lat, Projection.wrap(next.target.getLongitude())), clampZoom(next.zoom),
        (next.bearing % 360 + 360) % 360, next.padding);
    for (OnCameraMoveListener listener : cameraMoveListeners) listener.onCameraMove();
    if (callback != null) handler.post(callback::onFinish);
  }

  public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
    double base = projection.worldSize(0);
    double x1 = Projection.x(bounds.getLonWest(), base);
    double x2 = Projection.x(bounds.getLonWest() + bounds.getLongitudeSpan(), base);
    double y1 = Projection.y(bounds.getLatNorth(), base);
    double y2 = Projection.y(bounds.getLatSouth(), base);
    double width = mapView.getWidth() - padding[0] - padding[2];
    double height = mapView.getHeight() - padding[1] - padding[3];
    double zoom = width > 0 && height > 0
        ? clampZoom(Math.log(Math.min(width / (x2 - x1), height / (y2 - y1))) / Math.log(2)) : camera.zoom;
    double scale = Math.pow(2, zoom);
    LatLng target = Projection.latLng((x1 + x2) / 2 - (padding[0] - padding[2]) / 2.0 / scale,
        (y1 + y2) / 2 - (padding[1] - padding[3]) / 2.0 / scale, base);
    return new CameraPosition(target, zoom, camera.bearing, camera.padding);
  }

  private double clampZoom(double zoom) {
    return Double.isNaN(zoom) ? camera.zoom : Math.max(MIN_ZOOM, Math.min(maxZoom, zoom));
  }

  public void setMaxZoomPreference(double maxZoom) {
    this.maxZoom = maxZoom;
  }

  public Projection getProjection() {
    return projection;
  }

  public UiSettings getUiSettings() {
    return uiSettings;
  }

  public LocationComponent getLocationComponent() {
    return locationComponent;
  }

  public void addOnMapClickListener(OnMapClickListener listener) {
    clickListeners.add(listener);
  }

  public void addOnMapLongClickListener(OnMapLongClickListener listener) {
    longClickListeners.add(listener);
  }

  public void addOnCameraMoveListener(OnCameraMoveListener listener) {
    cameraMoveListeners.add(listener);
  }

  public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    markerClickListener = listener;
  }

  public List<Marker> addMarkers(List<MarkerOptions> markerOptionsList) {
    List<Marker> added = new ArrayList<>();
    for (MarkerOptions options : markerOptionsList) {
      added.add(new Marker(this, nextMarkerId++, options));
    }
    markers.addAll(added);
    return added;
  }

  public void removeMarker(Marker marker) {
    markers.remove(marker);
  }

  public com.mapbox.mapboxsdk.annotations.Polygon addPolygon(PolygonOptions polygonOptions) {
    com.mapbox.mapboxsdk.annotations.Polygon polygon = new com.mapbox.mapboxsdk.annotations.Polygon(polygonOptions);
    polygons.add(polygon);
    return polygon;
  }

  public void removePolygon(com.mapbox.mapboxsdk.annotations.Polygon polygon) {
    polygons.remove(polygon);
  }

  void onTap(PointF point) {
    for (int i = markers.size() - 1; i >= 0; i--) {
      Marker marker = markers.get(i);
      // A marker with no icon can never be hit here, while the SDK gives a marker without an icon
      // its default marker icon.
      Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
      PointF at = projection.toScreenLocation(marker.getPosition());
      if (icon != null && Math.abs(point.x - at.x) <= icon.getWidth() / 2f && point.y <= at.y && point.y >= at.y - icon.getHeight()) {
        // The listener's return value is ignored and no info window opens; in the SDK, returning
        // false lets the default marker selection and info window happen.
        if (markerClickListener != null) markerClickListener.onMarkerClick(marker);
        return;
      }
    }
    LatLng latLng = projection.fromScreenLocation(point);
    for (OnMapClickListener listener : clickListeners) {
      if (listener.onMapClick(latLng)) return;
    }
  }

  void onLongPress(PointF point) {
    LatLng latLng = projection.fromScreenLocation(point);
    for (OnMapLongClickListener listener : longClickListeners) {
      if (listener.onMapLongClick(latLng)) return;
    }
  }

  public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
    return queryRenderedFeatures(new RectF(coordinates.x, coordinates.y, coordinates.x, coordinates.y), layerIds);
  }

  // Topmost layer first; only GeoJSON sources have features here (tile layers draw nothing).
  public List<Feature> queryRenderedFeatures(RectF coordinates, String... layerIds) {
    List<Feature> result = new ArrayList<>();
    if (!styleLoaded) return result;
    List<String> wanted = Arrays.asList(layerIds);
    float density = mapView.getResources().getDisplayMetrics().density;
    for (int i = style.layers.size() - 1; i >= 0; i--) {
      Layer layer = style.layers.get(i);
      Source source = style.getSource(layer.getSourceId());
      if ((!wanted.isEmpty() && !wanted.contains(layer.getId())) || Property.NONE.equals(layer.getVisibility().value)
          || !(source instanceof GeoJsonSource)) {
        continue;
      }
      // Hit reach is guessed in density pixels from circle radius plus stroke, or from half the
      // line width. Values given as expressions fall back to 5, 0 or 1. Other layer types, such as
      // symbols, get 0, so a point feature there must lie inside the query box itself, unlike the
      // SDK, which tests the drawn shapes.
      float reach = density * (layer instanceof CircleLayer
          ? number(((CircleLayer) layer).getCircleRadius(), 5) + number(((CircleLayer) layer).getCircleStrokeWidth(), 0)
          : layer instanceof LineLayer ? number(((LineLayer) layer).getLineWidth(), 1) / 2 : 0);
      RectF box = new RectF(coordinates.left - reach, coordinates.top - reach, coordinates.right + reach, coordinates.bottom + reach);
      for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(layer.getFilter())) {
        if (feature.geometry() != null && hits(feature.geometry(), box)) result.add(feature);
      }
    }
    return result;
  }

  private static float number(PropertyValue<?> property, float defaultValue) {
    Object value = property.value;
    return value instanceof Number ? ((Number) value).floatValue() : defaultValue;
  }

  private boolean hits(Geometry geometry, RectF box) {
    if (geometry instanceof Point) return hitsLine(Arrays.asList((Point) geometry), box);
    if (geometry instanceof MultiPoint) {
      for (Point point : ((MultiPoint) geometry).coordinates()) {
        if (hitsLine(Arrays.asList(point), box)) return true;
      }
      return false;
    }
    if (geometry instanceof LineString) return hitsLine(((LineString) geometry).coordinates(), box);
    if (geometry instanceof MultiLineString) return hitsAny(((MultiLineString) geometry).coordinates(), box);
    if (geometry instanceof Polygon) return hitsPolygon(((Polygon) geometry).coordinates(), box);
    if (geometry instanceof MultiPolygon) {
      for (List<List<Point>> polygon : ((MultiPolygon) geometry).coordinates()) {
        if (hitsPolygon(polygon, box)) return true;
      }
      return false;
    }
    if (geometry instanceof GeometryCollection) {
      for (Geometry part : ((GeometryCollection) geometry).geometries()) {
        if (hits(part, box)) return true;
      }
    }
    return false;
  }

  private boolean hitsAny(List<List<Point>> lines, RectF box) {
    for (List<Point> line : lines) {
      if (hitsLine(line, box)) return true;
    }
    return false;
  }

  private boolean hitsPolygon(List<List<Point>> rings, RectF box) {
    // Apart from edges touching the box, only the box centre is tested for lying inside, by the
    // even-odd rule over all rings, so a point in a hole counts as outside.
    if (hitsAny(rings, box)) return true;
    boolean inside = false;
    for (List<Point> ring : rings) {
      for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
        PointF a = screen(ring.get(i));
        PointF b = screen(ring.get(j));
        if ((a.y > box.centerY()) != (b.y > box.centerY())
            && box.centerX() < (b.x - a.x) * (box.centerY() - a.y) / (b.y - a.y) + a.x) {
          inside = !inside;
        }
      }
    }
    return inside;
  }

  private boolean hitsLine(List<Point> line, RectF box) {
    for (int i = 0; i < line.size(); i++) {
      if (segmentHits(screen(line.get(i)), screen(line.get(Math.min(i + 1, line.size() - 1))), box)) return true;
    }
    return false;
  }

  private PointF screen(Point point) {
    return projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
  }

  // Liang-Barsky clipping: does segment a-b touch the box?
  private static boolean segmentHits(PointF a, PointF b, RectF box) {
    double dx = b.x - a.x;
    double dy = b.y - a.y;
    double[] p = {-dx, dx, -dy, dy};
    double[] q = {a.x - box.left, box.right - a.x, a.y - box.top, box.bottom - a.y};
    double t0 = 0;
    double t1 = 1;
    for (int i = 0; i < 4; i++) {
      if (p[i] == 0) {
        if (q[i] < 0) return false;
      } else if (p[i] < 0) {
        t0 = Math.max(t0, q[i] / p[i]);
      } else {
        t1 = Math.min(t1, q[i] / p[i]);
      }
      if (t0 > t1) return false;
    }
    return true;
  }

  public interface OnMapClickListener {
    boolean onMapClick(LatLng point);
  }

  public interface OnMapLongClickListener {
    boolean onMapLongClick(LatLng point);
  }

  public interface OnCameraMoveListener {
    void onCameraMove();
  }

  public interface OnMarkerClickListener {
    boolean onMarkerClick(Marker marker);
  }

  public interface CancelableCallback {
    void onCancel();

    void onFinish();
  }
}
