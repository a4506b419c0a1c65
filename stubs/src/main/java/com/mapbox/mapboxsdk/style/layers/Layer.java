// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): a style layer keeping its id, source id, properties and filter.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.HashMap;
import java.util.Map;

public abstract class Layer {
  private final String id;
  private final String sourceId;
  private final Map<String, PropertyValue<?>> properties = new HashMap<>();
  Expression filter;

  protected Layer(String id, String sourceId) {
    this.id = id;
    this.sourceId = sourceId;
  }

  public String getId() {
    return id;
  }

  public String getSourceId() {
    return sourceId;
  }

  public Expression getFilter() {
    return filter;
  }

  public void setProperties(PropertyValue<?>... values) {
    for (PropertyValue<?> value : values) {
      properties.put(value.name, value);
    }
  }

  public PropertyValue<String> getVisibility() {
    return get("visibility", Property.VISIBLE);
  }

  @SuppressWarnings("unchecked")
  <T> PropertyValue<T> get(String name, T defaultValue) {
    PropertyValue<?> value = properties.get(name);
    return value != null ? (PropertyValue<T>) value : new PropertyValue<>(name, defaultValue);
  }
}
