/*
 * Stand-in for Google Maps' Marker: one marker on a GoogleMap stand-in; remove takes it off.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions mOptions;
    private final List<Marker> mMap;

    public Marker(MarkerOptions options, List<Marker> map) {
        mOptions = options;
        mMap = map;
    }

    public void remove() {
        mMap.remove(this);
    }

    public LatLng getPosition() {
        return mOptions.position;
    }

    public BitmapDescriptor getIcon() {
        return mOptions.icon;
    }
}
