// Stand-in for the Google Maps Android API: a polyline on the map, with the points it was added with.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final List<Polyline> map;

    public Polyline(List<LatLng> points, List<Polyline> map) {
        this.points = new ArrayList<LatLng>(points);
        this.map = map;
    }

    /**
     * Its own list; the library returns a copy.
     */
    public List<LatLng> getPoints() {
        return points;
    }

    public void remove() {
        map.remove(this);
    }
}
