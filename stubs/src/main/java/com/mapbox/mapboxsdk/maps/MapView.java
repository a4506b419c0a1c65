// Stand-in for the Mapbox Maps SDK (no native renderer or tile server here): a blank view that owns one MapboxMap, keeps its camera across saved state and turns taps and long presses into map clicks.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;

public class MapView extends FrameLayout {
  private static final String STATE_CAMERA = "mapbox_cameraPosition";
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final MapboxMap mapboxMap = new MapboxMap(this);
  private final GestureDetector gestures;
  private boolean destroyed;

  public MapView(Context context, AttributeSet attrs) {
    super(context, attrs);
    gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        return true;
      }

      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        mapboxMap.onTap(new PointF(e.getX(), e.getY()));
        return true;
      }

      @Override
      public void onLongPress(MotionEvent e) {
        mapboxMap.onLongPress(new PointF(e.getX(), e.getY()));
      }
    }, handler);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return gestures.onTouchEvent(event) || super.onTouchEvent(event);
  }

  public void getMapAsync(OnMapReadyCallback callback) {
    handler.post(() -> {
      if (!destroyed) callback.onMapReady(mapboxMap);
    });
  }

  public void onCreate(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      savedInstanceState.setClassLoader(CameraPosition.class.getClassLoader());
      CameraPosition camera = savedInstanceState.getParcelable(STATE_CAMERA);
      if (camera != null) mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
    }
  }

  public void onSaveInstanceState(Bundle outState) {
    outState.putParcelable(STATE_CAMERA, mapboxMap.getCameraPosition());
  }

  /**
   * From here through onLowMemory the lifecycle calls do nothing, because nothing renders.
   */
  public void onStart() {
  }

  public void onResume() {
  }

  public void onPause() {
  }

  public void onStop() {
  }

  public void onLowMemory() {
  }

  public void onDestroy() {
    destroyed = true;
  }
}
