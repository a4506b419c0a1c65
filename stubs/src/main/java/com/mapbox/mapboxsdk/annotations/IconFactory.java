// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): draws a drawable resource into a marker icon bitmap.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class IconFactory {
  private static IconFactory instance;
  private final Context context;

  private IconFactory(Context context) {
    this.context = context;
  }

  public static synchronized IconFactory getInstance(Context context) {
    if (instance == null || instance.context != context.getApplicationContext()) {
      instance = new IconFactory(context.getApplicationContext());
    }
    return instance;
  }

  public Icon fromResource(int resourceId) {
    Drawable drawable = context.getResources().getDrawable(resourceId, context.getTheme());
    int width = Math.max(1, drawable.getIntrinsicWidth());
    int height = Math.max(1, drawable.getIntrinsicHeight());
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    drawable.setBounds(0, 0, width, height);
    drawable.draw(new Canvas(bitmap));
    return new Icon(bitmap);
  }
}
