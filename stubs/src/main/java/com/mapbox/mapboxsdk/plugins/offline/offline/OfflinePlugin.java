// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): starts and cancels offline downloads through OfflineManager, tells listeners on the main looper and shows the download's progress notification (no service).
package com.mapbox.mapboxsdk.plugins.offline.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.plugins.offline.model.NotificationOptions;
import com.mapbox.mapboxsdk.plugins.offline.model.OfflineDownloadOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class OfflinePlugin {
  private static final String CHANNEL = "offline";
  private static OfflinePlugin instance;
  private final Context context;
  private final List<OfflineDownloadChangeListener> listeners = new CopyOnWriteArrayList<>();
  private final Map<Long, OfflineRegion> downloads = new HashMap<>();

  private OfflinePlugin(Context context) {
    this.context = context;
  }

  public static synchronized OfflinePlugin getInstance(Context context) {
    if (instance == null || instance.context != context.getApplicationContext()) {
      instance = new OfflinePlugin(context.getApplicationContext());
    }
    return instance;
  }

  public void addOfflineDownloadStateChangeListener(OfflineDownloadChangeListener listener) {
    listeners.add(listener);
  }

  public void removeOfflineDownloadStateChangeListener(OfflineDownloadChangeListener listener) {
    listeners.remove(listener);
  }

  public void startDownload(OfflineDownloadOptions options) {
    OfflineManager.getInstance(context).createOfflineRegion(options.definition(), options.metadata(),
        new OfflineManager.CreateOfflineRegionCallback() {
          @Override
          public void onCreate(OfflineRegion region) {
            downloads.put(options.uuid(), region);
            showProgress(options, 0);
            for (OfflineDownloadChangeListener listener : listeners) listener.onCreate(options);
            region.setObserver(new OfflineRegion.OfflineRegionObserver() {
              private OfflineDownloadOptions current = options;

              @Override
              public void onStatusChanged(OfflineRegionStatus status) {
                int percent = status.getRequiredResourceCount() == 0 ? 100
                    : (int) (100 * status.getCompletedResourceCount() / status.getRequiredResourceCount());
                if (percent != current.progress()) {
                  current = current.toBuilder().progress(percent).build();
                  if (!status.isComplete()) showProgress(current, percent);
                  for (OfflineDownloadChangeListener listener : listeners) listener.onProgress(current, percent);
                }
                if (status.isComplete()) {
                  region.setObserver(null);
                  region.setDownloadState(OfflineRegion.STATE_INACTIVE);
                  downloads.remove(options.uuid());
                  notifications().cancel(options.uuid().intValue());
                  for (OfflineDownloadChangeListener listener : listeners) listener.onSuccess(current);
                }
              }
            });
            region.setDownloadState(OfflineRegion.STATE_ACTIVE);
          }

          @Override
          public void onError(String error) {
            for (OfflineDownloadChangeListener listener : listeners) listener.onError(options, "Region not created", error);
          }
        });
  }

  // Stops the download started with these options (matched by uuid) and deletes its region.
  public void cancelDownload(OfflineDownloadOptions options) {
    OfflineRegion region = downloads.remove(options.uuid());
    if (region == null) return;
    notifications().cancel(options.uuid().intValue());
    region.setObserver(null);
    region.setDownloadState(OfflineRegion.STATE_INACTIVE);
    region.delete(new OfflineRegion.OfflineRegionDeleteCallback() {
      @Override
      public void onDelete() {
        for (OfflineDownloadChangeListener listener : listeners) listener.onCancel(options);
      }

      @Override
      public void onError(String alreadyDeleted) {
        onDelete();
      }
    });
  }

  private NotificationManager notifications() {
    return context.getSystemService(NotificationManager.class);
  }

  // The ongoing notification of a download: its title, text and icon from the options, a tap returns to returnActivity.
  private void showProgress(OfflineDownloadOptions options, int percent) {
    NotificationOptions shown = options.notificationOptions();
    notifications().createNotificationChannel(new NotificationChannel(CHANNEL, "Offline downloads", NotificationManager.IMPORTANCE_LOW));
    PendingIntent open = PendingIntent.getActivity(context, 0, shown.returnIntent(context),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    notifications().notify(options.uuid().intValue(), new Notification.Builder(context, CHANNEL)
        .setSmallIcon(shown.smallIconRes())
        .setContentTitle(shown.contentTitle())
        .setContentText(shown.contentText())
        .setProgress(100, percent, false)
        .setOngoing(true)
        .setContentIntent(open)
        .build());
  }
}
