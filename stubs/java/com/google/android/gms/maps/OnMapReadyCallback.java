// Stand-in for the Google Maps Android API (a renderer and host service that is not to be had
// here): only the members the app calls, with plain behaviour and no drawing.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
