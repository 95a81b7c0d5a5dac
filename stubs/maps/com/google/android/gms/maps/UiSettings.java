// Stand-in for the Google Maps SDK (see README): its map needs the Google Play services app,
// which Robolectric does not have. It keeps the markers and camera and shows the markers as text.
package com.google.android.gms.maps;

public final class UiSettings {
    /** No zoom controls are drawn. */
    public void setZoomControlsEnabled(boolean enabled) { }
}
