// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): hears the life of offline downloads from OfflinePlugin.
package com.mapbox.mapboxsdk.plugins.offline.offline;

import com.mapbox.mapboxsdk.plugins.offline.model.OfflineDownloadOptions;

public interface OfflineDownloadChangeListener {
  void onCreate(OfflineDownloadOptions offlineDownload);

  void onSuccess(OfflineDownloadOptions offlineDownload);

  void onCancel(OfflineDownloadOptions offlineDownload);

  void onError(OfflineDownloadOptions offlineDownload, String error, String message);

  void onProgress(OfflineDownloadOptions offlineDownload, int progress);
}
