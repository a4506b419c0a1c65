// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): converts an Android color int to a style-spec rgba() string.
package com.mapbox.mapboxsdk.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

public final class ColorUtils {
  private ColorUtils() {
  }

  public static String colorToRgbaString(int color) {
    String alpha = new BigDecimal(((color >>> 24) & 0xFF) / 255.0).setScale(3, RoundingMode.HALF_UP)
        .stripTrailingZeros().toPlainString();
    return String.format(Locale.US, "rgba(%d, %d, %d, %s)", (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, alpha);
  }
}
