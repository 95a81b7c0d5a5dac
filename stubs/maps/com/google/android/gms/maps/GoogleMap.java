// Stand-in for the Google Maps SDK (see README): its map needs the Google Play services app,
// which Robolectric does not have. It keeps the markers and camera and shows the markers as text.
package com.google.android.gms.maps;

import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/** The map: each marker is a line of text in the fragment's view; the camera is kept, not drawn. */
public final class GoogleMap {
    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final ViewGroup markerList;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);

    GoogleMap(ViewGroup markerList) { this.markerList = markerList; }

    public void addMarker(MarkerOptions options) {
        TextView marker = new TextView(markerList.getContext());
        marker.setText(options.getTitle() + "\n" + options.getSnippet());
        markerList.addView(marker);
    }

    public void clear() { markerList.removeAllViews(); }

    public void animateCamera(CameraUpdate update) { camera = update.position; }

    public CameraPosition getCameraPosition() { return camera; }

    public UiSettings getUiSettings() { return uiSettings; }

    /** No location layer or its button is drawn, so there is nothing to turn on. */
    public void setMyLocationEnabled(boolean enabled) { }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) { }
}
