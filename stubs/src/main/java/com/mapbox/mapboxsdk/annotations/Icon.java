// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): a marker icon bitmap.
package com.mapbox.mapboxsdk.annotations;

import android.graphics.Bitmap;

public class Icon {
  private final Bitmap bitmap;

  Icon(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public Bitmap getBitmap() {
    return bitmap;
  }
}
