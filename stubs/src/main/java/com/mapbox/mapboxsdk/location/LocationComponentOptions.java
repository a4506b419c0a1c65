// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): the location puck's look (nothing is drawn here, so it holds no settings).
package com.mapbox.mapboxsdk.location;

import android.content.Context;

/**
 * builder ignores its context here; the SDK's builder reads the default puck styling from it.
 */
public class LocationComponentOptions {
  public static Builder builder(Context context) {
    return new Builder();
  }

  public static class Builder {
    public LocationComponentOptions build() {
      return new LocationComponentOptions();
    }
  }
}
