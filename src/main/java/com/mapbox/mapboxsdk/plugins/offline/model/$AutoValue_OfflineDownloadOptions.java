/*
 * Holds the settings for one offline download as an immutable value: region definition,
 * notification settings, optional name, raw metadata bytes, progress and uuid. A Builder gathers
 * the fields, and build() refuses to go on while any required one is unset; regionName is the only
 * field that may stay null. toBuilder() starts a new Builder with every current value, so callers
 * change one field, such as progress, by copying and rebuilding instead of mutating. equals and
 * hashCode compare the metadata array by content, not by reference. build() returns
 * AutoValue_OfflineDownloadOptions, which adds parcel support.
 */
package com.mapbox.mapboxsdk.plugins.offline.model;

import com.mapbox.mapboxsdk.offline.OfflineRegionDefinition;

import java.util.Arrays;

abstract class $AutoValue_OfflineDownloadOptions extends OfflineDownloadOptions {

  private final OfflineRegionDefinition definition;
  private final NotificationOptions notificationOptions;
  private final String regionName;
  private final byte[] metadata;
  private final int progress;
  private final Long uuid;

  $AutoValue_OfflineDownloadOptions(
      OfflineRegionDefinition definition,
      NotificationOptions notificationOptions,
      String regionName,
      byte[] metadata,
      int progress,
      Long uuid) {
    if (definition == null) {
      throw new NullPointerException("Null definition");
    }
    this.definition = definition;
    if (notificationOptions == null) {
      throw new NullPointerException("Null notificationOptions");
    }
    this.notificationOptions = notificationOptions;
    // Unlike the other object fields, regionName has no null check, so a download may have no
    // name.
    this.regionName = regionName;
    if (metadata == null) {
      throw new NullPointerException("Null metadata");
    }
    this.metadata = metadata;
    this.progress = progress;
    if (uuid == null) {
      throw new NullPointerException("Null uuid");
    }
    this.uuid = uuid;
  }

  @Override
  public OfflineRegionDefinition definition() {
    return definition;
  }

  @Override
  public NotificationOptions notificationOptions() {
    return notificationOptions;
  }

  @Override
  public String regionName() {
    return regionName;
  }

  @Override
  public byte[] metadata() {
    return metadata;
  }

  @Override
  public int progress() {
    return progress;
  }

  @Override
  public Long uuid() {
    return uuid;
  }

  @Override
  public String toString() {
    return "OfflineDownloadOptions{"
        + "definition=" + definition + ", "
        + "notificationOptions=" + notificationOptions + ", "
        + "regionName=" + regionName + ", "
        + "metadata=" + Arrays.toString(metadata) + ", "
        + "progress=" + progress + ", "
        + "uuid=" + uuid
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof OfflineDownloadOptions) {
      OfflineDownloadOptions that = (OfflineDownloadOptions) o;
      // The regionName comparison is null-safe: two null names match, and a null name never equals
      // a non-null one. If the other object is this class, its metadata field is read directly,
      // otherwise through metadata(); Arrays.equals then compares byte by byte, so two separate
      // arrays with the same bytes count as equal.
      return (this.definition.equals(that.definition()))
           && (this.notificationOptions.equals(that.notificationOptions()))
           && ((this.regionName == null) ? (that.regionName() == null) : this.regionName.equals(that.regionName()))
           && (Arrays.equals(this.metadata, (that instanceof $AutoValue_OfflineDownloadOptions) ? ((($AutoValue_OfflineDownloadOptions) that).metadata) : that.metadata()))
           && (this.progress == that.progress())
           && (this.uuid.equals(that.uuid()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= definition.hashCode();
    h$ *= 1000003;
    h$ ^= notificationOptions.hashCode();
    h$ *= 1000003;
    // A null regionName adds 0, which matches the null case in equals.
    h$ ^= (regionName == null) ? 0 : regionName.hashCode();
    h$ *= 1000003;
    // Arrays.hashCode hashes the bytes' contents, which keeps hashCode consistent with the content
    // comparison in equals; the array's own hashCode would differ between equal copies.
    h$ ^= Arrays.hashCode(metadata);
    h$ *= 1000003;
    h$ ^= progress;
    h$ *= 1000003;
    h$ ^= uuid.hashCode();
    return h$;
  }

  @Override
  public OfflineDownloadOptions.Builder toBuilder() {
    return new $AutoValue_OfflineDownloadOptions.Builder(this);
  }

  static final class Builder extends OfflineDownloadOptions.Builder {
    private OfflineRegionDefinition definition;
    private NotificationOptions notificationOptions;
    private String regionName;
    private byte[] metadata;
    /**
     * progress is boxed so that build() can tell an unset progress from 0.
     */
    private Integer progress;
    private Long uuid;
    Builder() {
    }
    /**
     * Copies every field from an existing instance, a null regionName included; toBuilder() is the
     * only caller.
     */
    private Builder(OfflineDownloadOptions source) {
      this.definition = source.definition();
      this.notificationOptions = source.notificationOptions();
      this.regionName = source.regionName();
      this.metadata = source.metadata();
      this.progress = source.progress();
      this.uuid = source.uuid();
    }
    @Override
    public OfflineDownloadOptions.Builder definition(OfflineRegionDefinition definition) {
      if (definition == null) {
        throw new NullPointerException("Null definition");
      }
      this.definition = definition;
      return this;
    }
    @Override
    public OfflineDownloadOptions.Builder notificationOptions(NotificationOptions notificationOptions) {
      if (notificationOptions == null) {
        throw new NullPointerException("Null notificationOptions");
      }
      this.notificationOptions = notificationOptions;
      return this;
    }
    @Override
    public OfflineDownloadOptions.Builder regionName(String regionName) {
      this.regionName = regionName;
      return this;
    }
    @Override
    public OfflineDownloadOptions.Builder metadata(byte[] metadata) {
      if (metadata == null) {
        throw new NullPointerException("Null metadata");
      }
      this.metadata = metadata;
      return this;
    }
    @Override
    public OfflineDownloadOptions.Builder progress(int progress) {
      this.progress = progress;
      return this;
    }
    @Override
    public OfflineDownloadOptions.Builder uuid(Long uuid) {
      if (uuid == null) {
        throw new NullPointerException("Null uuid");
      }
      this.uuid = uuid;
      return this;
    }
    @Override
    public OfflineDownloadOptions build() {
      // regionName is left out of these checks, so leaving it unset still builds; the message
      // lists every other unset field, for example "Missing required properties: metadata uuid".
      String missing = "";
      if (definition == null) {
        missing += " definition";
      }
      if (notificationOptions == null) {
        missing += " notificationOptions";
      }
      if (metadata == null) {
        missing += " metadata";
      }
      if (progress == null) {
        missing += " progress";
      }
      if (uuid == null) {
        missing += " uuid";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_OfflineDownloadOptions(
          this.definition,
          this.notificationOptions,
          this.regionName,
          this.metadata,
          this.progress,
          this.uuid);
    }
  }

}
