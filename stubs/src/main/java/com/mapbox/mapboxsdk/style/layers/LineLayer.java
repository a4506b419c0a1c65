// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): a line layer over a source.
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer extends Layer {
  public LineLayer(String layerId, String sourceId) {
    super(layerId, sourceId);
  }

  public LineLayer withProperties(PropertyValue<?>... properties) {
    setProperties(properties);
    return this;
  }

  public PropertyValue<Float> getLineWidth() {
    return get("line-width", 1f);
  }
}
