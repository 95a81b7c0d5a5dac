/*
 * Shows a Google map with ATM, branch or shared-branch markers around the device's last known
 * location. An action-bar spinner picks the location type. Choosing a type, or tapping the
 * my-location button, calls getLastLocation. getLastLocation clears the map, queries DPXmlHandler
 * for that type within the radius, adds markers and centres the camera. An empty result on the
 * first search after a selection shows an alert and falls back to branches near the configured
 * default coordinate. getLastLocation uses mMap, so it runs only after onMapReady has stored the
 * map.
 */
package com.zenvinix.dpdroidcore.lib;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenvinix.dpdroidcore.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class DPMap2 extends AppCompatActivity implements AdapterView.OnItemSelectedListener,
        OnMapReadyCallback,
        GoogleMap.OnMyLocationButtonClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private GoogleMap mMap;

    private static final int MAP_TYPE_ATM		= 1;
    private static final int MAP_TYPE_BRANCH	= 2;
    private static final int MAP_TYPE_SHARED_BRANCH = 3;

    /**
     * Holds one of the MAP_TYPE constants, or -1 when the intent has no extras, which matches no
     * query.
     */
    private int mapType;
    private int radius = 50; //radius in miles
    ArrayList<CULocation> locs = new ArrayList<CULocation>();
    /**
     * Set on each spinner selection so that only the first empty result after it raises the "no
     * locations" alert and the fallback search.
     */
    private boolean bFirstTime = false;
    /**
     * iMapTypes and sMapNames are parallel lists indexed by spinner position.
     */
    private List<Integer> iMapTypes = new ArrayList<>();
    private List<String> sMapNames = new ArrayList<>();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_spinner, menu);

        MenuItem item = menu.findItem(R.id.spinner);
        Spinner spinner = (Spinner) item.getActionView();
        spinner.setPopupBackgroundDrawable(new ColorDrawable(Useful.colorSecondary));
        loadSpinner(spinner);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dpmap2);

        final Bundle bundle = getIntent().getExtras();
        mapType      	= (bundle == null ) ? -1 : bundle.getInt("MapType");

        SupportMapFragment mapFragment =
                 (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.gmap);
        mapFragment.getMapAsync(this);

        ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(Useful.colorPrimary));
        ab.setTitle("Find");
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnMyLocationButtonClickListener(this);
        enableMyLocation();
        getLastLocation();
    }

    private void loadSpinner(Spinner spinner){
        // ATM is offered only when no external ATM finder URL is set, and shared branch only when
        // sharing is enabled with no external URL. For example, with ATM excluded and sharing on,
        // position 0 maps to branch and position 1 to shared branch.
        if (Useful.sUrlFindAtm.equals("")) {
            iMapTypes.add(MAP_TYPE_ATM);
            sMapNames.add("ATM");
        }
        iMapTypes.add(MAP_TYPE_BRANCH);
        sMapNames.add("Branch");
        if (Useful.bHasSharedBranching && Useful.sUrlFindSharedBranch.equals("")) {
            iMapTypes.add(MAP_TYPE_SHARED_BRANCH);
            sMapNames.add("Shared Branch");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sMapNames);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        mapType = iMapTypes.get(position);
        bFirstTime = true;

        // Colours the text of the spinner's shown item.
        final TextView tv = (TextView) parent.getChildAt(0); //find the textview in position 0 of adapter
        if(tv!=null){tv.setTextColor(Useful.colorAccentText);}

        // Until the map is ready there is nothing to clear; onMapReady searches for this type.
        if (mMap != null) onMyLocationButtonClick();
    }

    @Override
    public boolean onMyLocationButtonClick() {
        getLastLocation();
        // Returning false lets the map also run its default behaviour of centring on the user.
        return false;
    }

    public void onNothingSelected(AdapterView<?> parent) {}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
    }

    private void enableMyLocation() {
        // The my-location layer and zoom controls are turned on only when fine location is granted
        // and the map already exists.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            if (mMap != null) {
                mMap.setMyLocationEnabled(true);
                UiSettings uiSettings = mMap.getUiSettings();
                uiSettings.setZoomControlsEnabled(true);
            }

        }
    }

    private void getLastLocation() {
        DPXmlHandler handler = new DPXmlHandler();	//Custom xml handler

        double lat = 0, lng = 0;
        Location coordinates = getLastKnownLocation();

        // Clears old markers first; with no known location the map stays empty and the camera does
        // not move.
        mMap.clear();
        //set center of map
        if (coordinates != null) {
            lat = coordinates.getLatitude();
            lng = coordinates.getLongitude();

            if (mapType == MAP_TYPE_ATM)
                locs = handler.findAtm(lat, lng, radius);
            else if (mapType == MAP_TYPE_BRANCH)
                locs = handler.findBranch(lat, lng, radius);
            else if (mapType == MAP_TYPE_SHARED_BRANCH)
                locs = handler.findSharedBranch(lat, lng, radius);

            // A status of "0" is treated as success; any other status shows DPXmlHandler.msg
            // instead.
            if (DPXmlHandler.status.equals("0")) {
                if (locs == null){
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle("Unable to reach server");
                    alert.setMessage("Please check that your Internet connection is enabled.");
                    alert.show();
                }else{
                    if (locs.size() > 0) {
                        for (CULocation l : locs) {
                            mMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(l.lat, l.lng))
                                    .snippet(l.phone)
                                    .title(l.title));
                        }
                    } else {
                        // no locations found
                        if (bFirstTime) {
                            bFirstTime = false;
                            String sAlertMsg = String.format("There are no ATMs within a %d mile radius.\nTap screen to continue", radius);
                            if (mapType == MAP_TYPE_BRANCH)
                                sAlertMsg = String.format("There are no branches within a %d mile radius.\nTap screen to continue", radius);
                            else if (mapType == MAP_TYPE_SHARED_BRANCH)
                                sAlertMsg = String.format("There are no shared branching locations within a %d mile radius.\nTap screen to continue", radius);

                            AlertDialog.Builder alert = new AlertDialog.Builder(this);
                            alert.setTitle("No locations");
                            alert.setMessage(sAlertMsg);
                            alert.show();

                            // The fallback runs only when both default coordinates are non-zero.
                            // It searches branches within 2000 miles, and because lat and lng are
                            // overwritten, the camera then centres on the default point.
                            if(Useful.mapDefaultCoord.latitude!=0 && Useful.mapDefaultCoord.longitude!=0) {
                                lat = Useful.mapDefaultCoord.latitude;
                                lng = Useful.mapDefaultCoord.longitude;

                                locs = handler.findBranch(lat, lng, 2000);
                                for (CULocation l : locs) {
                                    mMap.addMarker(new MarkerOptions()
                                            .position(new LatLng(l.lat, l.lng))
                                            .snippet(l.phone)
                                            .title(l.title));
                                }
                            }
                        }
                    }
                }
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Error accessing locations");
                alert.setMessage(DPXmlHandler.msg);
                alert.show();
            }
            // Zoom level 11 is centred on the device location or on the fallback point.
            mMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(new LatLng(lat,lng), 11));
        }
    }

    private Location getLastKnownLocation() {
        LocationManager lm = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
        List<String> providers = lm.getProviders(true);

        Location bestLocation = null;
        for (String provider : providers) {
            // Without fine or coarse permission, this requests fine permission and returns null.
            // The result callback is empty, so the search runs again only after a later selection
            // or button tap.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                return null;
            }
            Location l = lm.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            // Lower accuracy values mean a smaller error radius, so the most precise fix across
            // all enabled providers wins; null is returned when none has a fix.
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }
}
