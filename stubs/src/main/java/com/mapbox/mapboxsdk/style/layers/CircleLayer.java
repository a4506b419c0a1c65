// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): a circle layer over a source, with a filter.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

public class CircleLayer extends Layer {
  public CircleLayer(String layerId, String sourceId) {
    super(layerId, sourceId);
  }

  public CircleLayer withProperties(PropertyValue<?>... properties) {
    setProperties(properties);
    return this;
  }

  public void setFilter(Expression filter) {
    this.filter = filter;
  }

  public PropertyValue<Float> getCircleRadius() {
    return get("circle-radius", 5f);
  }

  public PropertyValue<Float> getCircleStrokeWidth() {
    return get("circle-stroke-width", 0f);
  }
}
