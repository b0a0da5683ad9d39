/*
 * Tests the location screen in its two modes, read from a saved preference. In connected mode, it
 * shows the last known network fix, follows live fixes and uses blue markers. In link-loss mode,
 * it shows a saved position and keeps a red marker there. setUp registers a tag and gives the
 * network provider a last known fix of 37.5, 127.0. open() reaches the screen by tapping the
 * location row in a fresh MainActivity. map() and marker() read the map in the MapFragment.
 */
package kr.co.zenredex.winks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private LocationManager locationManager;

    @Before
    public void setUp() {
        Host.registered();
        // The same LocationManager the app gets, so fixes set through its shadow reach the screen.
        locationManager = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(37.5, 127.0));
    }

    @Test
    public void connectedShowsTheLastAndLivePositionWithABlueMarker() throws Exception {
        new BLEPreferences(Host.app()).put(BLEPreferences.LOCATION_MODE, LocationActivity.MODE_CONNECTED);
        LocationActivity activity = open();
        // The last known fix is written with %f, six decimals, as a latitude,longitude pair.
        assertEquals(String.format("%f,%f", 37.5, 127.0), text(activity, R.id.textView6));
        GoogleMap map = map(activity);
        // The map starts at zoom 16, centred on the last known fix.
        assertEquals(16f, map.getCameraPosition().zoom, 0);
        assertEquals(37.5, map.getCameraPosition().target.latitude, 1e-9);

        // A live fix updates the text, moves the map camera and moves the marker, whose icon is
        // one of the four blue frames.
        shadowOf(locationManager).simulateLocation(location(37.6, 127.1));
        Host.idle();
        assertTrue(text(activity, R.id.textView5).contains("37.6"));
        assertEquals(37.6, map.getCameraPosition().target.latitude, 1e-9);
        Marker marker = marker(map);
        assertEquals(37.6, marker.getPosition().latitude, 1e-9);
        assertTrue(Arrays.asList(R.drawable.marker1, R.drawable.marker2, R.drawable.marker3, R.drawable.marker4)
                .contains(marker.getIcon().getResourceId()));

        // The service reports the tag disconnected: the marker stops on the first blue icon.
        Intent state = new Intent(BLEService.ACTION_CONNECTION_STATE);
        // The screen reads the mode from the fourth element of the int array; MODE_DISCONNECT
        // stops the marker on marker1.
        state.putExtra(BLEService.EXTRA_DATA, new int[] {0, 0, 0, LocationActivity.MODE_DISCONNECT});
        activity.sendBroadcast(state);
        Host.idle();
        assertEquals(R.drawable.marker1, marker(map).getIcon().getResourceId());
        assertEquals(R.drawable.marker1, marker(map).getIcon().getResourceId());
    }

    /**
     * Under a German locale, %f would give decimal commas and break the comma between latitude and
     * longitude, so the text must keep dots and parse back to 127.0.
     */
    @Test
    @Config(qualifiers = "de")
    public void aDecimalCommaLocaleKeepsThePairApart() throws Exception {
        new BLEPreferences(Host.app()).put(BLEPreferences.LOCATION_MODE, LocationActivity.MODE_CONNECTED);
        LocationActivity activity = open();
        assertEquals("37.500000,127.000000", text(activity, R.id.textView6));
        assertEquals(127.0, marker(map(activity)).getPosition().longitude, 1e-9);
    }

    @Test
    public void linkLossShowsTheSavedPositionWithARedMarker() throws Exception {
        BLEPreferences pref = new BLEPreferences(Host.app());
        pref.put(BLEPreferences.LOCATION_MODE, LocationActivity.MODE_LINKLOSS);
        // A link-loss position saved as text; the screen shows it as saved.
        pref.put(BLEPreferences.LOCATION_POSITION, "35.1,129.0");
        LocationActivity activity = open();
        assertEquals("35.1,129.0", text(activity, R.id.textView6));

        // A live fix must not move the link-loss marker away from the saved position.
        shadowOf(locationManager).simulateLocation(location(37.6, 127.1));
        Host.idle();
        Marker marker = marker(map(activity));
        assertEquals(35.1, marker.getPosition().latitude, 1e-9);
        assertEquals(129.0, marker.getPosition().longitude, 1e-9);
        assertTrue(Arrays.asList(R.drawable.marker_red1, R.drawable.marker_red2, R.drawable.marker_red3, R.drawable.marker_red4)
                .contains(marker.getIcon().getResourceId()));
    }

    private static LocationActivity open() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Host.click(main, "location");
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Host.idle();
        return activity;
    }

    private static GoogleMap map(FragmentActivity activity) {
        return ((MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameMap)).getMap();
    }

    /** The one marker on the map once the animation has drawn it. */
    private static Marker marker(GoogleMap map) throws InterruptedException {
        // Real time passes before the looper is drained. The check for exactly one marker then
        // fails if an update added a second marker rather than moving the first.
        Thread.sleep(300);
        Host.idle();
        List<Marker> markers = map.getMarkers();
        assertEquals(1, markers.size());
        return markers.get(0);
    }

    private static String text(LocationActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Location location(double lat, double lng) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The fix gets the current time, so it reads as fresh.
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
