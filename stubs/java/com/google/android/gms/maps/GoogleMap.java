// Stand-in for the Google Maps Android API: a map that keeps its polylines, camera and listeners
// and, while my-location is enabled, takes the device's location from the LocationManager's GPS
// fixes. Nothing is drawn.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final LocationManager locationManager;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private OnMapClickListener mapClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private Location myLocation;
    private boolean myLocationEnabled;

    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            if (myLocationChangeListener != null)
                myLocationChangeListener.onMyLocationChange(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    GoogleMap(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** What a tap on the map does. */
    public void performClick(LatLng point) {
        if (mapClickListener != null)
            mapClickListener.onMapClick(point);
    }

    /**
     * Only GPS fixes feed my-location here; the real map uses its own location provider.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && !myLocationEnabled) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener,
                    Looper.getMainLooper());
        } else if (!enabled && myLocationEnabled) {
            locationManager.removeUpdates(gpsListener);
        }
        myLocationEnabled = enabled;
    }

    public Location getMyLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options.getPoints(), polylines);
        polylines.add(polyline);
        return polyline;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * The camera jumps at once here; the real map animates the move over time.
     */
    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }
}
