/*
 * Runs one callback whether a cancelable Mapbox map operation finishes or is canceled.
 */
package com.cyvodor.cairn.util

import com.mapbox.mapboxsdk.maps.MapboxMap

class OnFinishedOrCancel(val callback: () -> Unit) : MapboxMap.CancelableCallback {
  override fun onFinish() = callback()
  override fun onCancel() = callback()
}
