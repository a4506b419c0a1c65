// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): lists, creates and deletes offline regions, kept in a JSON file under the app's files dir so they survive a restart.
package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class OfflineManager {
  private static OfflineManager instance;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final File file;
  private final List<OfflineRegion> regions = new ArrayList<>();
  private long nextId = 1;

  private OfflineManager(File file) {
    this.file = file;
    if (!file.exists()) return;
    try {
      JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
      for (int i = 0; i < array.length(); i++) {
        JSONObject r = array.getJSONObject(i);
        OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(r.optString("styleURL", null),
            LatLngBounds.from(r.getDouble("north"), r.getDouble("east"), r.getDouble("south"), r.getDouble("west")),
            r.getDouble("minZoom"), r.getDouble("maxZoom"), (float) r.getDouble("pixelRatio"));
        long id = r.getLong("id");
        regions.add(new OfflineRegion(this, id, definition, Base64.decode(r.getString("metadata"), Base64.NO_WRAP),
            r.getLong("completed")));
        nextId = Math.max(nextId, id + 1);
      }
    } catch (IOException | JSONException e) {
      throw new IllegalStateException("Cannot read offline regions from " + file, e);
    }
  }

  public static synchronized OfflineManager getInstance(Context context) {
    File file = new File(context.getApplicationContext().getFilesDir(), "mapbox-offline-regions.json");
    if (instance == null || !instance.file.equals(file)) {
      instance = new OfflineManager(file);
    }
    return instance;
  }

  /**
   * The list is a snapshot taken at the call, and onError is never called here.
   */
  public void listOfflineRegions(ListOfflineRegionsCallback callback) {
    OfflineRegion[] list;
    synchronized (this) {
      list = regions.toArray(new OfflineRegion[0]);
    }
    handler.post(() -> callback.onList(list));
  }

  public void createOfflineRegion(OfflineRegionDefinition definition, byte[] metadata,
                                  CreateOfflineRegionCallback callback) {
    // Only tile-pyramid definitions are accepted; geometry region definitions, which the SDK also
    // downloads, get onError here.
    if (!(definition instanceof OfflineTilePyramidRegionDefinition)) {
      handler.post(() -> callback.onError("Unsupported region definition " + definition));
      return;
    }
    OfflineRegion region;
    String error;
    synchronized (this) {
      region = new OfflineRegion(this, nextId++, (OfflineTilePyramidRegionDefinition) definition, metadata, 0);
      regions.add(region);
      error = save();
      if (error != null) regions.remove(region);
    }
    handler.post(() -> {
      if (error != null) {
        callback.onError(error);
      } else {
        callback.onCreate(region);
      }
    });
  }

  synchronized void delete(OfflineRegion region, OfflineRegion.OfflineRegionDeleteCallback callback) {
    String error = regions.remove(region) ? save() : "The region has already been deleted";
    // Only the list entry is removed, because no tiles are stored for the region.
    region.deleted = true;
    handler.post(() -> {
      if (error != null) {
        callback.onError(error);
      } else {
        callback.onDelete();
      }
    });
  }

  // Returns null when written, else the error.
  synchronized String save() {
    try {
      JSONArray array = new JSONArray();
      for (OfflineRegion region : regions) {
        OfflineTilePyramidRegionDefinition d = region.definition;
        array.put(new JSONObject().put("id", region.getID()).put("styleURL", d.styleURL)
            .put("north", d.bounds.getLatNorth()).put("east", d.bounds.getLonEast())
            .put("south", d.bounds.getLatSouth()).put("west", d.bounds.getLonWest())
            .put("minZoom", d.minZoom).put("maxZoom", d.maxZoom).put("pixelRatio", (double) d.pixelRatio)
            .put("metadata", Base64.encodeToString(region.metadata, Base64.NO_WRAP))
            .put("completed", region.completedCount));
      }
      Files.write(file.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
      return null;
    } catch (IOException | JSONException e) {
      return "Cannot write offline regions: " + e;
    }
  }

  public interface ListOfflineRegionsCallback {
    void onList(OfflineRegion[] offlineRegions);

    void onError(String error);
  }

  public interface CreateOfflineRegionCallback {
    void onCreate(OfflineRegion offlineRegion);

    void onError(String error);
  }
}
