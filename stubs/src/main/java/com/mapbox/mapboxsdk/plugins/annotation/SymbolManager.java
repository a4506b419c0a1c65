// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): keeps symbols as features of its own GeoJSON source and symbol layer in the style.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;

public class SymbolManager {
  private static int managerCount;
  private final GeoJsonSource source;
  private final SymbolLayer layer;
  private final List<Symbol> symbols = new ArrayList<>();
  private long nextId;
  private Boolean iconAllowOverlap;
  private Boolean iconIgnorePlacement;

  /**
   * mapView and mapboxMap are ignored here, while the plugin's manager uses the map to register
   * its click listeners and drag handling.
   */
  public SymbolManager(MapView mapView, MapboxMap mapboxMap, Style style) {
    int number = managerCount++;
    source = new GeoJsonSource("mapbox-android-symbol-source-" + number, FeatureCollection.fromFeatures(new ArrayList<>()));
    layer = new SymbolLayer("mapbox-android-symbol-layer-" + number, source.getId());
    style.addSource(source);
    style.addLayer(layer);
  }

  public Boolean getIconAllowOverlap() {
    return iconAllowOverlap;
  }

  public void setIconAllowOverlap(Boolean value) {
    iconAllowOverlap = value;
    layer.setProperties(new PropertyValue<>("icon-allow-overlap", value));
  }

  public Boolean getIconIgnorePlacement() {
    return iconIgnorePlacement;
  }

  public void setIconIgnorePlacement(Boolean value) {
    iconIgnorePlacement = value;
    layer.setProperties(new PropertyValue<>("icon-ignore-placement", value));
  }

  public Symbol create(SymbolOptions options) {
    Symbol symbol = new Symbol(options.toFeature(nextId++));
    symbols.add(symbol);
    refresh();
    return symbol;
  }

  public void delete(Symbol symbol) {
    symbols.remove(symbol);
    refresh();
  }

  private void refresh() {
    List<Feature> features = new ArrayList<>();
    for (Symbol symbol : symbols) features.add(symbol.feature);
    source.setGeoJson(FeatureCollection.fromFeatures(features));
  }
}
