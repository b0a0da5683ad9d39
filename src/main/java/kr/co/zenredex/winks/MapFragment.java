/*
 * Shows a Google map centred on one position and animates a marker there. newInstance packs a mode
 * and a "lat,lng" string into the arguments, which onCreate reads back into locationMode and
 * lastPos. onCreateView zooms to level 16 and centres on lastPos. onResume starts a background
 * thread that every 250 ms posts a marker redraw through the shared handler. Each redraw reads
 * locationMode and lastPos, which setMode, setLocation and moveCamera may change at any time, and
 * onPause stops and joins the thread.
 */
package kr.co.zenredex.winks;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapFragment extends SupportMapFragment {
    private final static String TAG = MapFragment.class.getSimpleName();

    private final static String ARG_MODE = "ARG_MODE";
    private final static String ARG_POSITION = "ARG_POSITION";
    private AnimationMarkerThread animationMarkerThread;
    /**
     * Bound to the Looper of the thread that builds the fragment, so marker work posted by the
     * animation thread runs there instead of on the background thread.
     */
    final Handler handler = new Handler();

    private GoogleMap googleMap;
    private int locationMode = LocationActivity.MODE_CONNECTED;

    /**
     * Each array holds four animation frames, indexed with frame % 4 so the index cycles 0, 1, 2,
     * 3.
     */
    private int[] blueMarkers = new int[]{
            R.drawable.marker1,
            R.drawable.marker2,
            R.drawable.marker3,
            R.drawable.marker4
    };

    private int[] redMarkers = new int[]{
            R.drawable.marker_red1,
            R.drawable.marker_red2,
            R.drawable.marker_red3,
            R.drawable.marker_red4
    };
    private Marker marker;
    private LatLng lastPos;

    public static MapFragment newInstance(int mode, String pos) {
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        args.putString(ARG_POSITION, pos);

        MapFragment rf = new MapFragment();
        rf.setArguments(args);
        return rf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            locationMode = getArguments().getInt(ARG_MODE);
            String pos = getArguments().getString(ARG_POSITION);
            lastPos = StringToLatLng(pos);
            Log.d(TAG, "LOCATION_MODE:" + locationMode + " Pos:" + pos);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);
        googleMap = getMap();
        // Zoom is set first because moveCamera uses newLatLng, which changes only the target and
        // keeps the current zoom.
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(16));
        moveCamera(lastPos);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh thread is created on every resume because a finished Thread object cannot be
        // started again.
        animationMarkerThread = new AnimationMarkerThread();
        animationMarkerThread.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (animationMarkerThread != null) {
            try {
                animationMarkerThread.stopThread();
                // join waits until the loop sees the cleared flag, which can take up to one 250 ms
                // sleep.
                animationMarkerThread.join();
                animationMarkerThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }
    private void changeMarker(int icon, LatLng pos)
    {
        // Removing the previous marker keeps a single marker on the map, since every frame adds a
        // new one.
        if(marker != null)
            marker.remove();
        // Anchoring at 0.5, 0.5 centres the icon on the position, and flat makes it lie on the map
        // surface.
        marker = googleMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(icon))
                .position(pos)
                .anchor(0.5f, 0.5f)
                .flat(true));
    }

    // Parses "lat,lng"; on any parse failure the latitude falls back to 0
    private LatLng StringToLatLng(String pos)
    {
        // For example, "37.5,127.0" gives (37.5, 127.0), while "37.5" throws on token[1], leaving
        // lng at 0 and resetting lat, so it gives (0, 0).
        String[] token = pos.split(",");
        double lat = 0, lng = 0;
        try {
            lat = Double.parseDouble(token[0]);
            lng = Double.parseDouble(token[1]);
        }catch (Exception e){
            lat = 0;
        }
        return new LatLng(lat, lng);
    }

    public void setLocation(LatLng pos){
        lastPos = pos;
    }

    public void setMode(int mode){
        locationMode = mode;
    }

    public void moveCamera(LatLng pos){
        setLocation(pos);
        // The position is stored first so the next animation frame draws the marker at the new
        // camera target.
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(pos));
    }

    // Cycles the marker icon every 250 ms on the UI thread
    class AnimationMarkerThread extends Thread {
        private volatile boolean isRunning;
        private int frame;

        public AnimationMarkerThread() {
            isRunning = true;
            frame = 0;
        }

        public void stopThread() {
            isRunning = false;
        }

        @Override
        public void run() {
            super.run();

            while (isRunning) {
                // No redraw is posted until a position is known, but the loop keeps running on its
                // 250 ms interval.
                if (lastPos != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            switch (locationMode){
                                case LocationActivity.MODE_DISCONNECT:
                                    // A disconnected tag shows a fixed icon and does not advance frame.
                                    changeMarker(blueMarkers[0], lastPos);
                                    break;
                                case LocationActivity.MODE_LINKLOSS:
                                    // frame is only advanced here and in the default case. For
                                    // example, frame 5 gives index 5 % 4 = 1, which is
                                    // marker_red2.
                                    changeMarker(redMarkers[frame++%4], lastPos);
                                    break;
                                default:
                                    changeMarker(blueMarkers[frame++%4], lastPos);
                                    break;
                            }
                        }
                    });

                try {
                    // An interrupt only ends the current sleep early. The loop stops only when
                    // isRunning is cleared.
                    Thread.sleep(250);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
