// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): keeps gesture and ornament settings.
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {
  private boolean rotateGesturesEnabled = true;
  private int attributionTintColor;
  private final int[] compassMargins = new int[4];
  private final int[] attributionMargins = new int[4];
  private final int[] logoMargins = new int[4];

  UiSettings() {
  }

  public boolean isRotateGesturesEnabled() {
    return rotateGesturesEnabled;
  }

  public void setRotateGesturesEnabled(boolean enabled) {
    // Only stored; this view has no rotate gesture for the flag to turn off.
    rotateGesturesEnabled = enabled;
  }

  public void setAttributionTintColor(int tintColor) {
    // The tint is kept but never read, since no attribution is drawn.
    attributionTintColor = tintColor;
  }

  public void setCompassMargins(int left, int top, int right, int bottom) {
    set(compassMargins, left, top, right, bottom);
  }

  public int getAttributionMarginLeft() {
    return attributionMargins[0];
  }

  public void setAttributionMargins(int left, int top, int right, int bottom) {
    set(attributionMargins, left, top, right, bottom);
  }

  public int getLogoMarginLeft() {
    return logoMargins[0];
  }

  public void setLogoMargins(int left, int top, int right, int bottom) {
    set(logoMargins, left, top, right, bottom);
  }

  private static void set(int[] margins, int left, int top, int right, int bottom) {
    margins[0] = left;
    margins[1] = top;
    margins[2] = right;
    margins[3] = bottom;
  }
}
