/*
 * Stand-in for Google Maps' GoogleMap: no map is drawn; it keeps the camera target and zoom that
 * moveCamera applies and the markers that addMarker adds, so that the app's map work can be seen.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = 2;
    private final List<Marker> mMarkers = new ArrayList<Marker>();

    public final void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            mTarget = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            mZoom = update.zoom;
        }
    }

    public final CameraPosition getCameraPosition() {
        return new CameraPosition(mTarget, mZoom);
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    /** The markers now on the map; the stand-in's window on what a renderer would draw. */
    public final List<Marker> getMarkers() {
        return new ArrayList<Marker>(mMarkers);
    }
}
