// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): a style keeping its uri, ordered layers (bottom first), sources and images by id.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Style {
  private final String uri;
  final List<Layer> layers = new ArrayList<>();
  private final Map<String, Source> sources = new LinkedHashMap<>();
  private final Map<String, Bitmap> images = new HashMap<>();

  Style(String uri) {
    this.uri = uri;
  }

  public String getUri() {
    return uri;
  }

  public Layer getLayer(String id) {
    int index = indexOf(id);
    return index < 0 ? null : layers.get(index);
  }

  public void addLayer(Layer layer) {
    insert(layer, layers.size());
  }

  public void addLayerAbove(Layer layer, String above) {
    insert(layer, anchor(above) + 1);
  }

  public void addLayerBelow(Layer layer, String below) {
    insert(layer, anchor(below));
  }

  public boolean removeLayer(String layerId) {
    int index = indexOf(layerId);
    return index >= 0 && layers.remove(index) != null;
  }

  public boolean removeLayer(Layer layer) {
    return layers.remove(layer);
  }

  public Source getSource(String id) {
    return sources.get(id);
  }

  public void addSource(Source source) {
    if (sources.containsKey(source.getId())) {
      // A duplicate id throws IllegalStateException here, where the SDK throws
      // CannotAddSourceException.
      throw new IllegalStateException("Source " + source.getId() + " already exists");
    }
    sources.put(source.getId(), source);
  }

  public boolean removeSource(String sourceId) {
    for (Layer layer : layers) {
      if (sourceId.equals(layer.getSourceId())) {
        return false;
      }
    }
    return sources.remove(sourceId) != null;
  }

  public void addImage(String name, Bitmap image) {
    // Images are only kept by name; nothing here draws them or hands them back.
    images.put(name, image);
  }

  private int indexOf(String id) {
    for (int i = 0; i < layers.size(); i++) {
      if (layers.get(i).getId().equals(id)) return i;
    }
    return -1;
  }

  private int anchor(String id) {
    int index = indexOf(id);
    if (index < 0) {
      throw new IllegalArgumentException("No layer " + id + " in the style");
    }
    return index;
  }

  private void insert(Layer layer, int index) {
    if (indexOf(layer.getId()) >= 0) {
      // A duplicate id throws IllegalStateException here, where the SDK throws
      // CannotAddLayerException.
      throw new IllegalStateException("Layer " + layer.getId() + " already exists");
    }
    layers.add(index, layer);
  }

  public interface OnStyleLoaded {
    void onStyleLoaded(Style style);
  }

  public static class Builder {
    private String uri;

    public Builder fromUri(String uri) {
      this.uri = uri;
      return this;
    }

    Style build() {
      return new Style(uri);
    }
  }
}
