// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): what a LocationComponent is activated with.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.Style;

public class LocationComponentActivationOptions {
  final Style style;
  final LocationComponentOptions locationComponentOptions;
  final boolean useDefaultLocationEngine;

  private LocationComponentActivationOptions(Builder builder) {
    style = builder.style;
    locationComponentOptions = builder.locationComponentOptions;
    useDefaultLocationEngine = builder.useDefaultLocationEngine;
  }

  /**
   * The context is ignored here, unlike in the SDK's builder.
   */
  public static Builder builder(Context context, Style style) {
    return new Builder(style);
  }

  public static class Builder {
    private final Style style;
    private LocationComponentOptions locationComponentOptions;
    private boolean useDefaultLocationEngine = true;

    Builder(Style style) {
      this.style = style;
    }

    public Builder locationComponentOptions(LocationComponentOptions options) {
      this.locationComponentOptions = options;
      return this;
    }

    public Builder useDefaultLocationEngine(boolean use) {
      this.useDefaultLocationEngine = use;
      return this;
    }

    /**
     * Builds with any style in this stub; the SDK's build throws IllegalArgumentException when the
     * style is not fully loaded.
     */
    public LocationComponentActivationOptions build() {
      return new LocationComponentActivationOptions(this);
    }
  }
}
