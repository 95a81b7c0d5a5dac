// Stand-in for the Google Maps SDK (see README): its map needs the Google Play services app,
// which Robolectric does not have. It keeps the markers and camera and shows the markers as text.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/** Hands its map to getMapAsync's callback, on the main thread, once its view exists. */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private OnMapReadyCallback pending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout markers = new LinearLayout(inflater.getContext());
        markers.setOrientation(LinearLayout.VERTICAL);
        map = new GoogleMap(markers);
        if (pending != null) deliver(pending);
        pending = null;
        return markers;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) pending = callback;
        else deliver(callback);
    }

    private void deliver(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
