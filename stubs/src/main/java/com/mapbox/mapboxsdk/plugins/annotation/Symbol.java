// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): one symbol of a SymbolManager, as a GeoJSON feature.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.Feature;

public class Symbol {
  final Feature feature;

  Symbol(Feature feature) {
    this.feature = feature;
  }
}
