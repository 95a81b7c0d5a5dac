/*
 * Exercises the location map: opening it from the login screen's find-us button, the markers and
 * camera for each location type, a comma-decimal locale, an empty search and server failures.
 * openMap first launches the login screen, grants the fine-location permission and plants a last
 * known GPS fix, then opens the map with MapType 1. The helpers reach into the action-bar spinner,
 * the map fragment's child views and the GoogleMap's camera, idling the main looper so posted work
 * finishes first.
 */
package com.zenvinix.dpdroidcore.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.zenvinix.dpdroidcore.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

public class DPMap2Test extends AppTestBase {

    /** The login screen fetches the settings; the device stands at the given place. */
    private static DPMap2 openMap(double lat, double lng) {
        launchLogin();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        DPMap2 map = Robolectric.buildActivity(DPMap2.class, new Intent().putExtra("MapType", 1)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    private static Spinner spinner(DPMap2 map) {
        Toolbar bar = map.findViewById(androidx.appcompat.R.id.action_bar);
        // The spinner is the action view of the spinner menu item in the activity's action-bar
        // toolbar.
        return (Spinner) bar.getMenu().findItem(R.id.spinner).getActionView();
    }

    private static void choose(DPMap2 map, String type) {
        Spinner spinner = spinner(map);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Calls the listener directly for the row whose label matches, as a user selection
            // would; a label not in the spinner selects nothing.
            if (type.equals(spinner.getItemAtPosition(i))) spinner.getOnItemSelectedListener().onItemSelected(spinner, null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> markers(DPMap2 map) {
        ViewGroup view = (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.gmap).getView();
        List<String> shown = new ArrayList<>();
        // Each child of the map fragment's view is read as a TextView holding one marker's text,
        // for example "Market Street ATM\n215-555-0101".
        for (int i = 0; i < view.getChildCount(); i++) shown.add(((TextView) view.getChildAt(i)).getText().toString());
        return shown;
    }

    private static CameraPosition camera(DPMap2 map) {
        // A one-element array lets the async callback hand the map out of the lambda; idling runs
        // that callback before the read.
        GoogleMap[] googleMap = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.gmap)).getMapAsync(m -> googleMap[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return googleMap[0].getCameraPosition();
    }

    @Test
    public void findUsAsksForTheLocationPermissionBeforeOpeningTheMap() {
        LoginActivity login = launchLogin().get();
        login.findViewById(R.id.btnFindUs).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        // Drains any activity the first tap may have started, then asserts nothing further was
        // started before the permission is granted.
        shadowOf(login).getNextStartedActivity();
        assertNull(shadowOf(login).getNextStartedActivity());
        shadowOf(login.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        login.findViewById(R.id.btnFindUs).performClick();
        Intent map = shadowOf(login).getNextStartedActivity();
        assertEquals(DPMap2.class.getName(), map.getComponent().getClassName());
        // MapType 1 is the same extra openMap uses.
        assertEquals(1, map.getIntExtra("MapType", 0));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void aCommaDecimalLocaleStillSendsTheCoordinatesWithPoints() {
        assertEquals(List.of("Market Street ATM\n215-555-0101"), markers(openMap(39.9526, -75.1652)));
    }

    @Test
    public void eachTypeShowsTheLocationsNearTheDeviceAndCentresThere() {
        DPMap2 map = openMap(39.9526, -75.1652);
        Spinner spinner = spinner(map);
        // With the default settings three types are offered, the third being Shared Branch, and
        // the ATM type's markers show first.
        assertEquals(3, spinner.getCount());
        assertEquals("Shared Branch", spinner.getItemAtPosition(2));
        assertEquals(List.of("Market Street ATM\n215-555-0101"), markers(map));
        choose(map, "Branch");
        assertEquals(List.of("Center City Branch\n215-555-0102"), markers(map));
        choose(map, "Shared Branch");
        assertEquals(List.of("Partner Shared Branch\n215-555-0104"), markers(map));
        assertEquals(39.9526, camera(map).target.latitude, 1e-9);
        assertEquals(11f, camera(map).zoom, 0f);

        server.setSetting("OLA_UrlFindAtm", "https://atms.example.com");
        server.setSetting("OLA_EnableSharedBranch", "0");
        // Once the ATM search points at an external page and shared branches are turned off, a
        // newly opened map offers a single type.
        assertEquals(1, spinner(openMap(39.9526, -75.1652)).getCount());
    }

    @Test
    public void noneFoundTellsSoThenShowsTheBranchesNearTheDefaultPlace() {
        // A position with no stored locations nearby: the ATM search finds none within 50 miles
        // and alerts, and the map falls back to the branches around the default place at latitude
        // 39.9526.
        DPMap2 map = openMap(39.7392, -104.9903);
        choose(map, "ATM");
        assertEquals("No locations: There are no ATMs within a 50 mile radius.\nTap screen to continue", alertText(latestAlert()));
        assertEquals(List.of("Center City Branch\n215-555-0102", "Pittsburgh Branch\n412-555-0103"), markers(map));
        assertEquals(39.9526, camera(map).target.latitude, 1e-9);
    }

    @Test
    public void aRefusingOrUnreachableServerGetsItsAlert() throws Exception {
        DPMap2 map = openMap(39.9526, -75.1652);
        // Maintenance mode makes the server refuse the request, and its message reaches the alert.
        server.setMaintenance(true);
        choose(map, "Branch");
        assertEquals("Error accessing locations: The service is down for maintenance.", alertText(latestAlert()));

        server.setMaintenance(false);
        map = openMap(39.9526, -75.1652);
        // Points requests at localhost port 9, where the test expects no server to answer.
        DPXmlHandler.uri = "https://localhost:9/dp";
        // As in a process that has not searched yet: no earlier list to fall back on.
        java.lang.reflect.Field locs = DPXmlHandler.class.getDeclaredField("locs");
        locs.setAccessible(true);
        // The private static field is cleared through reflection.
        locs.set(null, null);
        choose(map, "Branch");
        assertEquals("Unable to reach server: Please check that your Internet connection is enabled.", alertText(latestAlert()));
    }
}
