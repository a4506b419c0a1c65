// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): a style source with an id.
package com.mapbox.mapboxsdk.style.sources;

public abstract class Source {
  private final String id;

  protected Source(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
