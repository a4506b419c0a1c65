// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): the SDK entry point, holding the access token.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
  private static Mapbox instance;
  private final String accessToken;

  private Mapbox(String accessToken) {
    this.accessToken = accessToken;
  }

  public static synchronized Mapbox getInstance(Context context, String accessToken) {
    if (instance == null || !java.util.Objects.equals(instance.accessToken, accessToken)) {
      instance = new Mapbox(accessToken);
    }
    return instance;
  }
}
