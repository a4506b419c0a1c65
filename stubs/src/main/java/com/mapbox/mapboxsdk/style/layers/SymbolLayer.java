// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): a symbol (icon/label) layer over a source.
package com.mapbox.mapboxsdk.style.layers;

public class SymbolLayer extends Layer {
  public SymbolLayer(String layerId, String sourceId) {
    super(layerId, sourceId);
  }
}
