// Stand-in for the Google Maps Android API: the points and look of a polyline.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<LatLng>();

    /** The look of a line is not kept: nothing is drawn. */
    public PolylineOptions width(float width) {
        return this;
    }

    /**
     * Dropped too; the library keeps the colour for getColor.
     */
    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
