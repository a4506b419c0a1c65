// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): one offline download request; the app's AutoValue classes implement it.
package com.mapbox.mapboxsdk.plugins.offline.model;

import android.os.Parcelable;

import com.mapbox.mapboxsdk.offline.OfflineRegionDefinition;

import java.util.UUID;

public abstract class OfflineDownloadOptions implements Parcelable {
  public abstract OfflineRegionDefinition definition();

  public abstract NotificationOptions notificationOptions();

  public abstract String regionName();

  public abstract byte[] metadata();

  public abstract int progress();

  public abstract Long uuid();

  public abstract Builder toBuilder();

  // A fresh download: random uuid, no progress yet.
  public static Builder builder() {
    return ((Builder) NotificationOptions.newAutoValueBuilder("OfflineDownloadOptions"))
        .uuid(UUID.randomUUID().getMostSignificantBits())
        .progress(0);
  }

  public abstract static class Builder {
    public abstract Builder definition(OfflineRegionDefinition definition);

    public abstract Builder notificationOptions(NotificationOptions notificationOptions);

    public abstract Builder regionName(String regionName);

    public abstract Builder metadata(byte[] metadata);

    public abstract Builder progress(int progress);

    public abstract Builder uuid(Long uuid);

    public abstract OfflineDownloadOptions build();
  }
}
