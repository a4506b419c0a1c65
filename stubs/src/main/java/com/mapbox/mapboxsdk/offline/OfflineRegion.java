// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): an offline region with id, definition, metadata and a (simulated) download state.
package com.mapbox.mapboxsdk.offline;

import android.os.Handler;
import android.os.Looper;

public class OfflineRegion {
  public static final int STATE_INACTIVE = 0;
  public static final int STATE_ACTIVE = 1;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final OfflineManager manager;
  private final long id;
  final OfflineTilePyramidRegionDefinition definition;
  byte[] metadata;
  long completedCount;
  boolean deleted;
  private int downloadState = STATE_INACTIVE;
  private OfflineRegionObserver observer;

  OfflineRegion(OfflineManager manager, long id, OfflineTilePyramidRegionDefinition definition, byte[] metadata,
                long completedCount) {
    this.manager = manager;
    this.id = id;
    this.definition = definition;
    this.metadata = metadata;
    this.completedCount = completedCount;
  }

  public long getID() {
    return id;
  }

  public OfflineRegionDefinition getDefinition() {
    return definition;
  }

  public byte[] getMetadata() {
    return metadata;
  }

  public boolean isDeliveringInactiveMessages() {
    return false;
  }

  public void setObserver(OfflineRegionObserver observer) {
    this.observer = observer;
  }

  public void setDownloadState(int state) {
    if (state == downloadState) return;
    downloadState = state;
    if (state == STATE_ACTIVE) {
      handler.post(this::downloadStep);
    } else {
      manager.save();
    }
  }

  // With no tile server, an active download counts through the region's tiles on the main looper without fetching
  // any: completedResourceCount grows by about 1% per step up to the tile count, the observer hears each step, and
  // completedResourceSize stays 0 because no bytes are stored.
  private void downloadStep() {
    if (downloadState != STATE_ACTIVE || deleted) return;
    long required = definition.tileCount();
    completedCount = Math.min(required, completedCount + Math.max(1, required / 100));
    OfflineRegionStatus status = status();
    if (status.isComplete()) {
      manager.save();
    } else {
      handler.post(this::downloadStep);
    }
    if (observer != null) observer.onStatusChanged(status);
  }

  private OfflineRegionStatus status() {
    return new OfflineRegionStatus(downloadState, completedCount, 0, definition.tileCount());
  }

  public void getStatus(OfflineRegionStatusCallback callback) {
    OfflineRegionStatus status = status();
    handler.post(() -> {
      if (deleted) {
        callback.onError("The region has been deleted");
      } else {
        callback.onStatus(status);
      }
    });
  }

  public void updateMetadata(byte[] bytes, OfflineRegionUpdateMetadataCallback callback) {
    metadata = bytes;
    String error = manager.save();
    handler.post(() -> {
      if (error != null) {
        callback.onError(error);
      } else {
        callback.onUpdate(bytes);
      }
    });
  }

  public void delete(OfflineRegionDeleteCallback callback) {
    manager.delete(this, callback);
  }

  /**
   * Only status changes reach the observer here; the SDK's observer also has onError and
   * mapboxTileCountLimitExceeded, and this stub never produces either.
   */
  public interface OfflineRegionObserver {
    void onStatusChanged(OfflineRegionStatus status);
  }

  public interface OfflineRegionStatusCallback {
    void onStatus(OfflineRegionStatus status);

    void onError(String error);
  }

  public interface OfflineRegionDeleteCallback {
    void onDelete();

    void onError(String error);
  }

  public interface OfflineRegionUpdateMetadataCallback {
    void onUpdate(byte[] metadata);

    void onError(String error);
  }
}
