// Stand-in for Google Maps' GoogleMap, drawn by the Google Play services app: it keeps the camera,
// the map type and the settings it is given, colours its view by map type, and calls the camera
// listeners after each camera change, as the real map does.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    /**
     * No methods here; the real callback has onFinish and onCancel.
     */
    public interface CancelableCallback {
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final View view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0);
    private int mapType;
    private boolean indoorEnabled = true, myLocationEnabled;
    private OnCameraMoveListener moveListener;
    private OnCameraIdleListener idleListener;
    private OnMapLongClickListener longClickListener;

    GoogleMap(View view) {
        this.view = view;
        setMapType(MAP_TYPE_NORMAL);
        view.setOnLongClickListener(v -> {
            if (longClickListener != null) {
                // Passes the camera target, not the pressed point that the real map reports.
                longClickListener.onMapLongClick(camera.target);
            }
            return true;
        });
    }

    public void setMapType(int type) {
        mapType = type;
        view.setBackgroundColor(type == MAP_TYPE_HYBRID ? 0xFF2E4A1F : 0xFFEDE7D9);
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    /**
     * No permission check here; the real map throws SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /* Changes the camera at once; the camera listeners are called afterwards on the main thread */
    public void moveCamera(CameraUpdate update) {
        camera = update.change.apply(camera);
        handler.post(() -> {
            if (moveListener != null) {
                moveListener.onCameraMove();
            }
            if (idleListener != null) {
                idleListener.onCameraIdle();
            }
        });
    }

    /* The camera arrives when the animation ends */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // Jumps to the end and ignores callback; the real map moves gradually and calls onFinish
        // or onCancel.
        handler.postDelayed(() -> moveCamera(update), durationMs);
    }
}
