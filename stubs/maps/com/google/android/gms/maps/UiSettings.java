// Stand-in for the Google Maps SDK (see README): its map needs the Google Play services app,
// which Robolectric does not have. It keeps the markers and camera and shows the markers as text.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled;

    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }
}
