// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): builds named layer properties; color ints become rgba() strings.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.utils.ColorUtils;

/**
 * Each factory here returns a plain PropertyValue. The Maps SDK returns LayoutPropertyValue for
 * layout properties, such as visibility, line-cap and line-join, and PaintPropertyValue for the
 * color, opacity, radius and width properties. This stub does not keep that split.
 */
public final class PropertyFactory {
  private PropertyFactory() {
  }

  public static PropertyValue<String> visibility(String value) {
    return new PropertyValue<>("visibility", value);
  }

  public static PropertyValue<String> circleColor(int value) {
    return new PropertyValue<>("circle-color", ColorUtils.colorToRgbaString(value));
  }

  public static PropertyValue<String> circleColor(String value) {
    return new PropertyValue<>("circle-color", value);
  }

  public static PropertyValue<Expression> circleColor(Expression value) {
    return new PropertyValue<>("circle-color", value);
  }

  public static PropertyValue<String> circleStrokeColor(int value) {
    return new PropertyValue<>("circle-stroke-color", ColorUtils.colorToRgbaString(value));
  }

  public static PropertyValue<String> circleStrokeColor(String value) {
    return new PropertyValue<>("circle-stroke-color", value);
  }

  public static PropertyValue<Expression> circleStrokeColor(Expression value) {
    return new PropertyValue<>("circle-stroke-color", value);
  }

  public static PropertyValue<Float> circleOpacity(Float value) {
    return new PropertyValue<>("circle-opacity", value);
  }

  public static PropertyValue<Expression> circleOpacity(Expression value) {
    return new PropertyValue<>("circle-opacity", value);
  }

  public static PropertyValue<Float> circleStrokeOpacity(Float value) {
    return new PropertyValue<>("circle-stroke-opacity", value);
  }

  public static PropertyValue<Expression> circleStrokeOpacity(Expression value) {
    return new PropertyValue<>("circle-stroke-opacity", value);
  }

  public static PropertyValue<Float> circleRadius(Float value) {
    return new PropertyValue<>("circle-radius", value);
  }

  public static PropertyValue<Float> circleStrokeWidth(Float value) {
    return new PropertyValue<>("circle-stroke-width", value);
  }

  public static PropertyValue<String> lineColor(int value) {
    return new PropertyValue<>("line-color", ColorUtils.colorToRgbaString(value));
  }

  public static PropertyValue<Float> lineWidth(Float value) {
    return new PropertyValue<>("line-width", value);
  }

  public static PropertyValue<Float> lineOpacity(Float value) {
    return new PropertyValue<>("line-opacity", value);
  }

  public static PropertyValue<String> lineCap(String value) {
    return new PropertyValue<>("line-cap", value);
  }

  public static PropertyValue<String> lineJoin(String value) {
    return new PropertyValue<>("line-join", value);
  }
}
