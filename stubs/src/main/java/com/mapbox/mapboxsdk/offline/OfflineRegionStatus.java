// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): a snapshot of an offline region's download.
package com.mapbox.mapboxsdk.offline;

/**
 * Lacks the real SDK's completed tile count, completed tile size and precise required-count flag.
 */
public class OfflineRegionStatus {
  private final int downloadState;
  private final long completedResourceCount;
  private final long completedResourceSize;
  private final long requiredResourceCount;

  OfflineRegionStatus(int downloadState, long completedResourceCount, long completedResourceSize,
                      long requiredResourceCount) {
    this.downloadState = downloadState;
    this.completedResourceCount = completedResourceCount;
    this.completedResourceSize = completedResourceSize;
    this.requiredResourceCount = requiredResourceCount;
  }

  public int getDownloadState() {
    return downloadState;
  }

  public long getCompletedResourceCount() {
    return completedResourceCount;
  }

  public long getCompletedResourceSize() {
    return completedResourceSize;
  }

  public long getRequiredResourceCount() {
    return requiredResourceCount;
  }

  public boolean isComplete() {
    return completedResourceCount >= requiredResourceCount;
  }
}
