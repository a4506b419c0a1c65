/*
 * Adds Android Parcel support to OfflineDownloadOptions, writing each field in a set order and
 * rebuilding an instance from a Parcel through CREATOR in the same order.
 */
package com.mapbox.mapboxsdk.plugins.offline.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.offline.OfflineRegionDefinition;

final class AutoValue_OfflineDownloadOptions extends $AutoValue_OfflineDownloadOptions {

  AutoValue_OfflineDownloadOptions(
      OfflineRegionDefinition definition,
      NotificationOptions notificationOptions,
      String regionName,
      byte[] metadata,
      int progress,
      Long uuid) {
    super(definition, notificationOptions, regionName, metadata, progress, uuid);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(definition(), flags);
    dest.writeParcelable(notificationOptions(), flags);
    // A leading int marks whether regionName is present: 1 means null and nothing follows, 0 means
    // a string follows. For a null name the parcel holds just 1; for a name it holds 0 and then
    // the string.
    if (regionName() == null) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);
      dest.writeString(this.regionName());
    }
    dest.writeByteArray(metadata());
    dest.writeInt(progress());
    dest.writeLong(uuid());
  }

  public static final Parcelable.Creator<AutoValue_OfflineDownloadOptions> CREATOR = new Parcelable.Creator<AutoValue_OfflineDownloadOptions>() {
    @Override
    public AutoValue_OfflineDownloadOptions createFromParcel(Parcel in) {
      // Arguments are read left to right, so the marker int is read just before the string it
      // guards; both parcelables are loaded with the class loader of OfflineDownloadOptions.
      return new AutoValue_OfflineDownloadOptions(
          in.readParcelable(OfflineDownloadOptions.class.getClassLoader()),
          in.readParcelable(OfflineDownloadOptions.class.getClassLoader()),
          in.readInt() == 0 ? in.readString() : null,
          in.createByteArray(),
          in.readInt(),
          in.readLong());
    }

    @Override
    public AutoValue_OfflineDownloadOptions[] newArray(int size) {
      return new AutoValue_OfflineDownloadOptions[size];
    }
  };
}
