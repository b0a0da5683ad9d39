/*
 * Stand-in for Google Maps' SupportMapFragment, which no served play-services-maps version offers
 * with getMap(). It shows a plain view in place of the rendered map and hands out one GoogleMap.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = new View(getActivity());
        v.setBackgroundColor(Color.rgb(0xe0, 0xe8, 0xd8));
        return v;
    }

    public final GoogleMap getMap() {
        if (mMap == null) {
            mMap = new GoogleMap();
        }
        return mMap;
    }
}
