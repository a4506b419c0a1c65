/*
 * Adds Android Parcel support to NotificationOptions by writing the six fields in a fixed order
 * and reading them back in that same order through CREATOR.
 */
package com.mapbox.mapboxsdk.plugins.offline.model;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_NotificationOptions extends $AutoValue_NotificationOptions {

  AutoValue_NotificationOptions(
      int smallIconRes,
      String returnActivity,
      String contentTitle,
      String contentText,
      String cancelText,
      boolean requestMapSnapshot) {
    super(smallIconRes, returnActivity, contentTitle, contentText, cancelText, requestMapSnapshot);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This write order must match the read order in createFromParcel; swapping any two writes
    // would shift every value that follows.
    dest.writeInt(this.smallIconRes());
    dest.writeString(this.returnActivity());
    dest.writeString(this.contentTitle());
    dest.writeString(this.contentText());
    dest.writeString(this.cancelText());
    // The flag is sent as an int, 1 for true and 0 for false, and is read back by comparing it
    // with 1.
    dest.writeInt(this.requestMapSnapshot() ? 1 : 0);
  }

  public static final Parcelable.Creator<AutoValue_NotificationOptions> CREATOR = new Parcelable.Creator<AutoValue_NotificationOptions>() {
    @Override
    public AutoValue_NotificationOptions createFromParcel(Parcel in) {
      // Java evaluates arguments left to right, and that is what makes these reads follow the
      // write order.
      return new AutoValue_NotificationOptions(
          in.readInt(),
          in.readString(),
          in.readString(),
          in.readString(),
          in.readString(),
          in.readInt() == 1);
    }

    @Override
    public AutoValue_NotificationOptions[] newArray(int size) {
      return new AutoValue_NotificationOptions[size];
    }
  };
}
