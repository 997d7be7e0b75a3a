// Stand-in for Google Maps' SupportMapFragment, whose map is drawn by the Google Play services app:
// it shows a plain view whose colour tells the map type, and hands its GoogleMap on.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getContext());
        map = new GoogleMap(view);
        return view;
    }

    /* The map is handed on on the main thread, as the real map does once it is ready */
    public void getMapAsync(OnMapReadyCallback callback) {
        // Gives null before onCreateView runs; the real fragment waits for its map.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
