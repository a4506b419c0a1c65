// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): what an offline region covers.
package com.mapbox.mapboxsdk.offline;

import android.os.Parcelable;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public interface OfflineRegionDefinition extends Parcelable {
  LatLngBounds getBounds();
}
