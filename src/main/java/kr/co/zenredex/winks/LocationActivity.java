/*
 * Shows the phone's last known and current network location, with a MapFragment in frameMap that
 * follows it. onCreate reads the saved mode and picks the starting position text. onResume adds
 * the map, registers for connection-state broadcasts and starts location updates, and onPause
 * undoes all three. Broadcasts set locationMode and pass it to the map. In MODE_LINKLOSS, live
 * updates are ignored and the position stored in preferences is shown instead of the device's last
 * fix.
 */
package kr.co.zenredex.winks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class LocationActivity extends FragmentActivity {

	private MapFragment mMapFragment;
	private BLEPreferences mPref;
	private static final String TAG = LocationActivity.class.getSimpleName();
	private TextView tvLocation,tvLastLocation;
	private LocationManager locationManager;
	private String provider;
	private LatLng lastPos;
	private String strLastPos;
	private Location lastLocation;
	private FrameLayout frameMap;
	public static final int MODE_CONNECTED = 0;
	public static final int MODE_DISCONNECT = 1;
	public static final int MODE_LINKLOSS = 2;
	private int locationMode = MODE_CONNECTED;

	/**
	 * Updates are dropped in link-loss mode, so the map stays on the stored position.
	 */
	LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (locationMode != MODE_LINKLOSS) {
				makeUseOfNewLocation(location);
			}
		}

		@Override
		public void onStatusChanged(String s, int i, Bundle bundle) {
		}

		@Override
		public void onProviderEnabled(String s) {
		}

		@Override
		public void onProviderDisabled(String s) {
		}
	};

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("kr.co.zenredex.winks.ACTION_CONNECTION_STATE".equals(action)) {
				int data[] = intent.getIntArrayExtra("kr.co.zenredex.winks.EXTRA_DATA");
				
				// The extra must hold exactly four ints: bond state, client state, main service
				// and location mode; anything else is ignored.
				if (data == null || data.length != 4) {
					return;
				}
				   	  
		    	int bondState = data[0];
		    	int clientState = data[1];
		    	int mainService = data[2];
		    	// The mode is stored even when no map is showing, so later location updates and
		    	// the next map created use it.
		    	locationMode = data[3];
		    	Log.d(TAG, String.format("ACTION_CONNECTION_STATE %d %d %d %d",bondState,clientState,mainService, locationMode));

		    	if (mMapFragment != null) {
		    		mMapFragment.setMode(locationMode);
		    	}
			}
		}
	};

	
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
	    mPref = new BLEPreferences(getBaseContext());
		// Defaults to MODE_DISCONNECT when no mode has been saved.
		locationMode = mPref.getValue("PREF_LOCATION_MODE", MODE_DISCONNECT);

	    tvLocation = (TextView)findViewById(R.id.textView5);
	    tvLastLocation = (TextView)findViewById(R.id.textView6);
	    frameMap = (FrameLayout)findViewById(R.id.frameMap);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

	    Criteria criteria = new Criteria();
	    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
	    criteria.setAltitudeRequired(false);
	    criteria.setBearingRequired(false);
	    criteria.setCostAllowed(true);
	    criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
	    provider = LocationManager.NETWORK_PROVIDER;
	

	    // In link-loss mode the saved position string is used, with "0,0" as its default.
	    // Otherwise the network provider's last fix is used when that provider is enabled and has
	    // one, and "0,0" when not.
	    if (locationMode == MODE_LINKLOSS) {
	    	strLastPos = mPref.getValue("PREF_LOCATION_POSITION","0,0");
	    } else {
		    lastLocation = null;
		    strLastPos = "0,0";
		    
		    if (provider != null && locationManager.isProviderEnabled(provider)) {
			    lastLocation = locationManager.getLastKnownLocation(provider);
			    
			    if (lastLocation != null) {
			    	// Locale.US keeps the decimal point, so the comma only separates the pair.
			    	strLastPos = String.format(Locale.US, "%f,%f", lastLocation.getLatitude(),lastLocation.getLongitude());
			    }
		    }
	    }

	    tvLastLocation.setText(strLastPos);

	    Log.d(TAG, "LOCATION_MODE:"+locationMode+" Pos:"+strLastPos+" "+provider);
    }

    protected Fragment createFragment() {
    	return new MapFragment();
    }

    private void openMapFragment() {
    	Log.d(TAG, "openMapFragment");
    	
	    FragmentManager fm = getSupportFragmentManager();
	    // A fragment already in frameMap, such as one restored by the FragmentManager, is reused
	    // rather than added a second time.
	    mMapFragment = (MapFragment)fm.findFragmentById(R.id.frameMap);

	    if (mMapFragment == null) {
	    	// A new map starts with the current mode and the position string chosen in onCreate.
	    	mMapFragment = MapFragment.newInstance(locationMode, strLastPos);
	    	fm.beginTransaction().add(R.id.frameMap, mMapFragment).commit();
        }
    }
    
    private void removeMapFragment() {
    	Log.d(TAG, "removeMapFragment");
    	
    	if (mMapFragment != null) {
		    FragmentManager fm = getSupportFragmentManager();
	    	fm.beginTransaction().remove(mMapFragment).commit();
	    	// Cleared so that the next resume looks up or creates a map again.
	    	mMapFragment = null;
    	}
    }
    
	@Override
	protected void onPause() {
		super.onPause();
	    // Undoes the registrations and the map added in onResume.
	    locationManager.removeUpdates(locationListener);
	    this.unregisterReceiver(broadcastReceiver);
	    removeMapFragment();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		openMapFragment();

		IntentFilter intentFilter = new IntentFilter("kr.co.zenredex.winks.ACTION_CONNECTION_STATE");
	    this.registerReceiver(broadcastReceiver, intentFilter);
	   
	    // Request location updates
	    locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
	}
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	private void makeUseOfNewLocation(Location location) {
		// Shows the raw Location text and moves the map camera to the new point when a map is
		// showing.
		tvLocation.setText(location.toString());

		LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());
		
	    if (mMapFragment != null) {
	    	mMapFragment.moveCamera(pos);
	    }
	}

}
