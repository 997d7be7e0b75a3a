// Stand-in for Google Maps' CameraUpdateFactory (Google Maps needs the Google Play services app).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {

    /* Moves to the point, keeping zoom and bearing */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(camera -> new CameraPosition(latLng, camera.zoom, camera.bearing));
    }

    /* Moves to the point at the zoom, keeping the bearing */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(camera -> new CameraPosition(latLng, zoom, camera.bearing));
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(camera -> position);
    }
}
