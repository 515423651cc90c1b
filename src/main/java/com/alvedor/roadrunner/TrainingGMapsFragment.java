/*
 * Shows the training screen's map tab, which draws the run as a blue polyline and keeps the camera
 * on the user's position. onCreateView sets up the lock button and an empty track, onViewCreated
 * asks the child SupportMapFragment for the map, and onMapReady stores it and applies the lock
 * state chosen so far. onTrainingStarted and onTrainingStopped dereference mMap unchecked, so they
 * must run only after onMapReady. Between them, a location listener appends each fix to the shared
 * options and bounds, redraws the track and moves the camera; stopping detaches it and fits the
 * camera to the whole track.
 */
package com.alvedor.roadrunner;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.alvedor.roadrunner.util.ConfigurationParameters;

public class TrainingGMapsFragment extends TrainingScreenBaseTabFragment implements OnMapReadyCallback {

    private static final String TAG = TrainingGMapsFragment.class.getSimpleName();

    private GoogleMap mMap;
    /**
     * Kept apart from the map so the choice survives until the map exists; false means locked,
     * with gestures off and map taps forwarded to the training activity.
     */
    private boolean isMapInteractionEnabled = false;

    // Track parameters
    private PolylineOptions mTrackPolylineOptions;
    /**
     * Grows to enclose every point added to the track; onTrainingStopped uses it to fit the
     * camera.
     */
    private LatLngBounds.Builder mTrackPolylineBounds;
    /**
     * The polyline currently on the map, replaced by a fresh one on each location fix.
     */
    private Polyline mTrack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_training_gmaps_tab, container, false);

        // Set up listener for tab selection
        FrameLayout mapTab = (FrameLayout) rootView.findViewById(R.id.layout_map_tab);
        // Taps on the tab container go to the training activity, shared through the base class's
        // static field.
        mapTab.setOnClickListener(TrainingScreenBaseTabFragment.mTrainingActivity);

        // Set up lock/unlock button listener.
        ImageButton lockUiButton = (ImageButton) rootView.findViewById(R.id.lockUiButton);
        // The flag may already have been changed before the view existed, so the icon is chosen
        // from it rather than fixed.
        lockUiButton.setBackgroundResource(isMapInteractionEnabled ? R.drawable.ic_unlock : R.drawable.ic_lock);
        lockUiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMapInteraction(!isMapInteractionEnabled);
            }
        });

        // Initialise track polyline
        mTrackPolylineOptions = new PolylineOptions().width(5).color(ContextCompat.getColor(getContext(), R.color.blue));
        // Both builders are recreated with each new view, so a recreated view starts with an empty
        // track.
        mTrackPolylineBounds = LatLngBounds.builder();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set Google Maps fragment
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_layer);
        // The map arrives later through onMapReady; until then mMap stays null.
        mapFragment.getMapAsync(this);
    }

    /**
     * Before onMapReady only the button and the flag change; onMapReady applies the flag to the map.
     */
    public void setMapInteraction(boolean isEnabled) {

        // While locked, map taps are forwarded so tapping the map acts like tapping the tab;
        // unlocking clears that listener so taps reach the map itself.
        if (mMap != null) {
            mMap.getUiSettings().setAllGesturesEnabled(isEnabled);
            if (isEnabled) {
                mMap.setOnMapClickListener(null);
            }
            else {
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        TrainingScreenBaseTabFragment.mTrainingActivity.onClick(getView());
                    }
                });
            }
        }

        // getView() is null before onCreateView or after the view is destroyed; the exception is
        // only logged and the flag is still stored below.
        try {
            View lockUiButton = getView().findViewById(R.id.lockUiButton);
            lockUiButton.setBackgroundResource(isEnabled ? R.drawable.ic_unlock : R.drawable.ic_lock);
        } catch (NullPointerException ex) {
            Log.w(TAG, "View not yet created!");
        }

        isMapInteractionEnabled = isEnabled;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        mMap.setMyLocationEnabled(true);
        // Reapplies a lock state that was set while mMap was still null.
        setMapInteraction(isMapInteractionEnabled);
        if(ConfigurationParameters.enableGPS) {
            mMap.addPolyline(mTrackPolylineOptions);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hiding the tab relocks the map, so it is locked again when the user returns.
        if (!isVisibleToUser && mMap != null) {
            setMapInteraction(false);
        }
    }

    public void onTrainingStarted() {

        // Disable map interaction during training
        setMapInteraction(false);

        // getMyLocation is null until a fix exists; the track then starts with the first location
        // callback instead.
        if (mMap.getMyLocation() != null) {
            LatLng initialPosition = new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude());
            // Initialise polyline bounds
            mTrackPolylineOptions.add(initialPosition);
            mTrackPolylineBounds.include(initialPosition);
            // Set camera to current location
            CameraPosition cameraTiltZoom = new CameraPosition.Builder(mMap.getCameraPosition())
                    .target(initialPosition)
                    .zoom(18)
                    .tilt(60)
                    .build();
            // Zoom 18 and tilt 60 give a close, angled view; the copying builder keeps the current
            // bearing.
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraTiltZoom));
        }

        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                Log.d(TAG, "New location received!");
                LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());
                // With GPS disabled in the configuration the camera still follows the user, but
                // nothing is recorded or drawn.
                if(ConfigurationParameters.enableGPS) {
                    // Add current location to polyline options for map
                    mTrackPolylineOptions.add(pos);
                    // Increase contained LatLngBounds for track polyline with current location
                    mTrackPolylineBounds.include(pos);
                    // Draw track on map
                    if (mTrack != null) {
                        // A drawn polyline is not rebuilt from its options, so the old line is
                        // removed and the full track redrawn from all points on every fix.
                        mTrack.remove();
                    }
                    mTrack = mMap.addPolyline(mTrackPolylineOptions);
                }
                // Move map to current position
                CameraPosition cameraPosition = new CameraPosition.Builder(mMap.getCameraPosition())
                        .target(pos)
                        .zoom(18)
                        .tilt(60)
                        .bearing(location.getBearing())
                        .build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        });
    }

    public void onTrainingStopped() {

        // Detached first so a late fix cannot pull the camera back to the runner during the
        // overview.
        mMap.setOnMyLocationChangeListener(null);

        // Remove map tilt
        CameraPosition cameraTilt = new CameraPosition.Builder(mMap.getCameraPosition())
                .tilt(0)
                .build();
        // Only the tilt changes; target, zoom and bearing are copied from the current camera.
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraTilt));

        // LatLngBounds.Builder.build throws when no point was included; points and bounds are
        // always added together here, so an empty point list means empty bounds. The 50 is padding
        // in pixels around the track.
        if (!mTrackPolylineOptions.getPoints().isEmpty()) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mTrackPolylineBounds.build(), 50));
        }
    }
}
