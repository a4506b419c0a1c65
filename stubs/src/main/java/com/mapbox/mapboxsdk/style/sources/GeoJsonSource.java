// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): a GeoJSON source keeping its features; querySourceFeatures evaluates the filter expressions the app builds.
package com.mapbox.mapboxsdk.style.sources;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GeoJsonSource extends Source {
  private FeatureCollection features;

  public GeoJsonSource(String id, FeatureCollection features) {
    super(id);
    this.features = features;
  }

  public void setGeoJson(FeatureCollection features) {
    this.features = features;
  }

  /**
   * Every stored feature is tested here, whereas the SDK's querySourceFeatures reads only tiles
   * the renderer has loaded and can return one feature once per tile it crosses.
   */
  public List<Feature> querySourceFeatures(Expression filter) {
    List<Feature> result = new ArrayList<>();
    if (features != null && features.features() != null) {
      for (Feature feature : features.features()) {
        if (filter == null || Boolean.TRUE.equals(evaluate(filter.toArray(), feature))) {
          result.add(feature);
        }
      }
    }
    return result;
  }

  private static Object evaluate(Object expression, Feature feature) {
    if (!(expression instanceof Object[])) {
      return expression;
    }
    Object[] e = (Object[]) expression;
    switch ((String) e[0]) {
      case "literal":
        return e[1];
      case "get":
        return value(feature.getProperty((String) e[1]));
      case "has":
        return feature.properties() != null && feature.properties().has((String) e[1]);
      case "==":
        Object a = evaluate(e[1], feature);
        Object b = evaluate(e[2], feature);
        return a instanceof Number && b instanceof Number
            ? ((Number) a).doubleValue() == ((Number) b).doubleValue() : Objects.equals(a, b);
      case "!":
        return !Boolean.TRUE.equals(evaluate(e[1], feature));
      case "any":
        for (int i = 1; i < e.length; i++) {
          if (Boolean.TRUE.equals(evaluate(e[i], feature))) return true;
        }
        return false;
      case "case":
        for (int i = 1; i + 1 < e.length; i += 2) {
          if (Boolean.TRUE.equals(evaluate(e[i], feature))) return evaluate(e[i + 1], feature);
        }
        return evaluate(e[e.length - 1], feature);
      default:
        // Any operator not listed above throws here, while the SDK's renderer evaluates the full
        // style expression language.
        throw new IllegalArgumentException("Unsupported expression " + e[0]);
    }
  }

  private static Object value(JsonElement element) {
    if (element == null || !element.isJsonPrimitive()) {
      return null;
    }
    JsonPrimitive p = element.getAsJsonPrimitive();
    return p.isBoolean() ? (Object) p.getAsBoolean() : p.isNumber() ? (Object) p.getAsDouble() : p.getAsString();
  }
}
