// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): position and style-spec properties of one symbol.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class SymbolOptions {
  private LatLng latLng;
  private final JsonObject properties = new JsonObject();

  public SymbolOptions withLatLng(LatLng latLng) {
    this.latLng = latLng;
    return this;
  }

  public SymbolOptions withIconImage(String iconImage) {
    properties.addProperty("icon-image", iconImage);
    return this;
  }

  public SymbolOptions withTextField(String textField) {
    properties.addProperty("text-field", textField);
    return this;
  }

  public SymbolOptions withTextColor(String textColor) {
    properties.addProperty("text-color", textColor);
    return this;
  }

  public SymbolOptions withTextSize(Float textSize) {
    properties.addProperty("text-size", textSize);
    return this;
  }

  public SymbolOptions withTextHaloColor(String textHaloColor) {
    properties.addProperty("text-halo-color", textHaloColor);
    return this;
  }

  public SymbolOptions withTextHaloWidth(Float textHaloWidth) {
    properties.addProperty("text-halo-width", textHaloWidth);
    return this;
  }

  public SymbolOptions withTextHaloBlur(Float textHaloBlur) {
    properties.addProperty("text-halo-blur", textHaloBlur);
    return this;
  }

  public SymbolOptions withTextOffset(Float[] textOffset) {
    JsonArray offset = new JsonArray();
    for (Float value : textOffset) offset.add(value);
    properties.add("text-offset", offset);
    return this;
  }

  Feature toFeature(long id) {
    JsonObject featureProperties = properties.deepCopy();
    featureProperties.addProperty("id", id);
    // A symbol with no position fails here with a NullPointerException, while the plugin checks
    // for a missing geometry and throws its own exception.
    return Feature.fromGeometry(Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude()), featureProperties);
  }
}
