// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): offline-download notification settings; the app's AutoValue classes implement it.
package com.mapbox.mapboxsdk.plugins.offline.model;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import java.lang.reflect.Constructor;

public abstract class NotificationOptions implements Parcelable {
  public abstract int smallIconRes();

  abstract String returnActivity();

  public abstract String contentTitle();

  public abstract String contentText();

  public abstract String cancelText();

  public abstract boolean requestMapSnapshot();

  // Title, cancel label and snapshot flag get defaults (no renderer, so no snapshot); the caller sets the rest.
  public static Builder builder(Context context) {
    return ((Builder) newAutoValueBuilder("NotificationOptions"))
        .contentTitle("Offline map download")
        .cancelText(context.getString(android.R.string.cancel))
        .requestMapSnapshot(false);
  }

  // Opens returnActivity (package-private in the options) from the download notification.
  public Intent returnIntent(Context context) {
    return new Intent().setClassName(context, returnActivity()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  // The generated AutoValue classes live in the app module, so their builders are found by name.
  static Object newAutoValueBuilder(String type) {
    try {
      Constructor<?> constructor = Class.forName(
          "com.mapbox.mapboxsdk.plugins.offline.model.$AutoValue_" + type + "$Builder").getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("No AutoValue builder for " + type, e);
    }
  }

  public abstract static class Builder {
    public abstract Builder smallIconRes(int smallIconRes);

    public abstract Builder returnActivity(String returnActivity);

    public abstract Builder contentTitle(String contentTitle);

    public abstract Builder contentText(String contentText);

    public abstract Builder cancelText(String cancelText);

    public abstract Builder requestMapSnapshot(boolean requestMapSnapshot);

    public abstract NotificationOptions build();
  }
}
