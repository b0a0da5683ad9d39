/*
 * Runs the settings screen for a Bluetooth LE device that is handled by a separately started
 * BLEService, and talks to that service only through app-scoped broadcasts. onCreate loads the
 * saved device name, address, bond state and distance settings into fields, then installs
 * PrefsFragment, whose preferences send commands such as connect, find, RSSI polling, distance
 * alarm, camera and test SMS. mGattUpdateReceiver is registered between the fragment's onStart and
 * onStop, and it writes state reports into the same fields. updateConnectionState and
 * updateSignalLevel then turn those fields into status text, icons and colours on the UI thread.
 * While the status is scanning, a ScanningThread animates the status icon until a connected or
 * disconnected state stops it.
 */
package kr.co.zenredex.winks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
	/**
	 * Log tag used by every Log.d call in the activity, its fragment and its receiver.
	 */
	private static String TAG = MainActivity.class.getSimpleName();

	/**
	 * Static, so the last battery report outlives this activity instance and is shown again when a
	 * new fragment builds its battery summary.
	 */
	private static int mBatteryLevel 	= 0;
	private String mDeviceName;
	private String mDeviceAddress;
	/**
	 * This field and the next two mirror the first three entries of the ACTION_CONNECTION_STATE
	 * array; mClientState holds BluetoothProfile state constants and mActiveService counts as
	 * active whenever it is nonzero.
	 */
	private int    mBondState           = BluetoothDevice.BOND_NONE;
	private int    mClientState         = BluetoothProfile.STATE_DISCONNECTED;
	private int    mActiveService       = 0;
	private int    mLocationMode 		= LocationActivity.MODE_DISCONNECT;

	/**
	 * Set from the EXTRAS_STARTUP_CONNECT extra and consumed once in onStart, which turns the
	 * connect switch on.
	 */
	private boolean mStartupConnect     = false;
	/**
	 * Non-null only while the connect switch is disabled after a toggle; the timer's own task
	 * clears it, and onDestroy cancels it if it is still pending.
	 */
	private Timer mTimer;
	private BLEPreferences mPref;
	private Handler mHandler;
	public static final String EXTRAS_STARTUP_CONNECT = "kr.co.zenredex.winks.STARTUP_CONNECT";
	/**
	 * Whether the distance alarm is armed; it is persisted under PREF_DISTANCE_RSSI_ALRAM, and
	 * when true onStart turns the RSSI switch back on.
	 */
	private boolean mDistanceRssiAlarm  = false;
	/**
	 * Holds the RSSI switch's value from before its latest change, captured in its change
	 * listener.
	 */
	private boolean mPrevRssiEnable 	= false;
	private int     mRssi          		= -1;
	/**
	 * In the distance dialog title, 2 means blue, 1 means orange and any other value means red.
	 */
	private int     mSignalLevel        = 2;
	/**
	 * Distance-alarm RSSI threshold in dBm; the dialog's seek bar maps it to a step from 0 to 15,
	 * so values set through the seek bar always lie between -100 and -85.
	 */
	private int     mDistanceRssi    	= -90/*db*/;
	private SwitchPreference mPrefConnect;
	private Preference mPrefDevice;
	private SwitchPreference mPrefFind;
	private SwitchPreference mPrefRSSI;
	private EditTextPreference mPrefMessage;
	private EditTextPreference mPrefPhone;
	private Preference mPrefBattery;
	private Preference mPrefCamera;
	private Preference mPrefPictures;
	private Preference mPrefStatus;
	private Preference mPrefTestSMS;
	private Preference mPrefDelete;
	private Preference mPrefLocation;
 
	/**
	 * Values computed by updateConnectionState to choose the status text and whether the scanning
	 * animation runs.
	 */
	private static final int STATUS_DISCONNECT  = 0;
	private static final int STATUS_SCANNING    = 1;
	private static final int	STATUS_CONNECTED    = 2;
	/**
	 * At most one ScanningThread exists at a time; startScanningThread creates one only when this
	 * is null, and stopScanningThread clears it after joining.
	 */
	private ScanningThread mScanningThread;
	
	/**
	 * Both views belong to the open distance dialog; they are set while it is shown and reset to
	 * null when OK is pressed, so the report handlers check for null before using them.
	 */
	private ProgressBar mDistanceBar;
	private TextView	mDistanceTitle;
	/**
	 * Set when the camera preference opens CameraActivity, so the next onResume sends
	 * SERVICE_CAMERA_STOP exactly once.
	 */
	private boolean isCamera    = false;

	/**
	 * Reads the saved device and distance settings before the fragment is installed, because the
	 * fragment's setup and listeners read these fields.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().hide();
        mHandler = new Handler();
        // Defaults to false, so only launches that carry this extra ask for an automatic connect.
        mStartupConnect = getIntent().getBooleanExtra(EXTRAS_STARTUP_CONNECT,false);
        mPref = new BLEPreferences(getBaseContext());
        mDeviceName    = mPref.getValue("PREF_DEVICE_NAME","None");
        // These defaults are the same placeholders that deleteWink writes back when a device is
        // removed.
        mDeviceAddress = mPref.getValue("PREF_DEVICE_ADDRESS","00:00:00:00:00:00");
        mBondState     = mPref.getValue("DEVICE_PAIRING",BluetoothDevice.BOND_NONE);
    	mDistanceRssi  = mPref.getValue("PREF_DISTANCE_RSSI",mDistanceRssi);
    	mDistanceRssiAlarm = mPref.getValue("PREF_DISTANCE_RSSI_ALRAM", mDistanceRssiAlarm);
        // The transaction commits asynchronously, so the fragment's onCreate, which looks up all
        // the preference fields, runs after this method returns.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit(); 
		// With readAgain false, the defaults from pref_main are written only the first time this
		// call runs.
		PreferenceManager.setDefaultValues(this, R.xml.pref_main, false);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Calls createBond through reflection; any failure, including a missing method, is only
	 * printed, and the caller gets no result either way.
	 */
	private void pairDevice(BluetoothDevice device) {
		try {
			Method method = device.getClass().getMethod("createBond", (Class[]) null);
			method.invoke(device, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same reflection pattern for removeBond; deleteWink calls it before clearing the
	 * saved device, and a failure does not stop the rest of the removal.
	 */
	private void unpairDevice(BluetoothDevice device) {
		try {
			Method method = device.getClass().getMethod("removeBond", (Class[]) null);
			method.invoke(device, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when BLEService is already running, so the EXTRA_IS_CONNECT flag reaches the
	 * service only on a fresh start.
	 */
	private void startBLEService(boolean isConnect){
		if(!isBLEServiceRunning()){
			Intent i = new Intent(getBaseContext(), BLEService.class);
			i.putExtra("kr.co.zenredex.winks.EXTRA_IS_CONNECT",isConnect);
			startService(i);
		}
	}

	private void stopBLEService(){
		// Keeps PREF_LOCATION_MODE at link loss when it is already there, and resets any other value
		// to disconnected before stopping the service.
		if(mPref.getValue("PREF_LOCATION_MODE",LocationActivity.MODE_DISCONNECT)!=LocationActivity.MODE_LINKLOSS)
			mPref.put("PREF_LOCATION_MODE", LocationActivity.MODE_DISCONNECT);

		Intent i = new Intent(getBaseContext(), BLEService.class);
		stopService(i);
	}

	/**
	 * Detects the service by comparing its class name with every running service the
	 * ActivityManager reports; returns false when none matches.
	 */
	private boolean isBLEServiceRunning(){
		boolean running = false;
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (BLEService.class.getName().equals(service.service.getClassName())) {
				running = true;
				break;
			}
		}
		return running;
	}
	
	/**
	 * Broadcasts the action with an ALERT_LEVEL extra; the find switch sends level 2 when turned
	 * on and 0 when turned off.
	 */
	private void serviceAlert(String action,int alertLevel){
		Intent intent = new Intent(action);
		intent.putExtra("kr.co.zenredex.winks.ALERT_LEVEL",alertLevel);
		sendAppBroadcast(intent);
	}

	/**
	 * Setting the package limits delivery to receivers inside this app, so every command and
	 * report in this class stays within it.
	 */
	private void sendAppBroadcast(Intent intent) {
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * Runs its body through runOnUiThread, which executes it at once on the UI thread and posts it
	 * from any other thread.
	 */
	private void updateConnectionState() {
		MainActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int status = STATUS_DISCONNECT;
				// With the connect switch on, anything short of a connected client with a nonzero
				// active service counts as scanning, even a fully disconnected client.
				if(mPrefConnect.isChecked() == true) {
					if (mClientState == BluetoothProfile.STATE_CONNECTED && mActiveService != 0)
						status = STATUS_CONNECTED;
					else
						status = STATUS_SCANNING;
					}
		   		else {
					// With the switch off, a disconnected client shows Disconnected, while a
					// client that is still connecting or disconnecting shows as scanning and keeps
					// the animation running.
					if (mClientState == BluetoothProfile.STATE_DISCONNECTED)
						status = STATUS_DISCONNECT;
					else if (mClientState == BluetoothProfile.STATE_CONNECTED && mActiveService != 0)
						status = STATUS_CONNECTED;
					else
						status = STATUS_SCANNING;
				}
				Log.d(TAG,"updateConnectionState : "+status);

				String statusMsg = null;
				switch(status){
					case STATUS_SCANNING:
						statusMsg = getResources().getString(R.string.Scanning);
						// startScanningThread does nothing when a thread is already running, so
						// repeated scanning updates keep a single animation.
						startScanningThread();
						break;
					case STATUS_CONNECTED:
						statusMsg = getResources().getString(R.string.Connected);
						// Joins the animation thread, which blocks for up to about one 100 ms
						// sleep before the static icon is set.
						stopScanningThread();
						mPrefStatus.setIcon(R.drawable.status_icon2);
						break;
					case STATUS_DISCONNECT:
					default:
						statusMsg = getResources().getString(R.string.Disconnected);
						stopScanningThread();
						mPrefStatus.setIcon(R.drawable.status_icon2);
						break;
				}
				mPrefStatus.setSummary(statusMsg);
			}
		});
	}
		
	/**
	 * Shows the RSSI number when the value is negative and "no signal" otherwise; when not
	 * connected, the text is wrapped in a grey font tag and rendered through Html.fromHtml. For
	 * example, -72 while connected gives "-72".
	 */
	private void setSummaryToRssi(boolean connected,int rssi) {
		String message = "no signal";
		if(rssi<0) {
			message = String.valueOf(rssi);
		}
		if(!connected) {
			message = String.format("<font color=\"#cccccc\">%s</font>", message);
			mPrefRSSI.setSummary(Html.fromHtml(message));
		}else {
			mPrefRSSI.setSummary(message);
		}
	}

	/**
	 * The summary shows only the level followed by a percent sign; for example, 80 gives "80 %".
	 */
	private void setSummaryToBattery(boolean connected,int battery,int interval){
		mPrefBattery.setSummary(battery+" %");
	}

	/**
	 * mDistanceTitle exists only while the distance dialog is open, so at any other time this call
	 * changes nothing.
	 */
	private void updateSignalLevel(){
		MainActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mDistanceTitle!=null) {
					if (mSignalLevel == 2)
						mDistanceTitle.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
					else if (mSignalLevel == 1)
						mDistanceTitle.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
					else
						mDistanceTitle.setTextColor(getResources().getColor(android.R.color.holo_red_light));
				}
			}
		});
	}

	/**
	 * A non-static inner fragment, so calls such as registerReceiver, getSystemService,
	 * getBaseContext and finish go to the enclosing MainActivity, and its fields are shared with
	 * the activity and the receiver.
	 */
	@SuppressLint("ValidFragment")
	public class PrefsFragment  extends PreferenceFragment {
		/**
		 * Looks up every preference from pref_main and wires its listeners; the find and RSSI
		 * switches start off and disabled until a connection-state report enables them.
		 */
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_main);

			mPrefDevice = findPreference("device");
			mPrefStatus = findPreference("status");
			mPrefFind = (SwitchPreference) findPreference("findTag");
			// Returning true lets the switch store the new value; the service is sent alert level
			// 2 to start and 0 to stop.
			mPrefFind.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
				@Override
				public boolean onPreferenceChange(Preference preference, Object o) {
					boolean find = (boolean)o;
					if(find==true) {
						serviceAlert("kr.co.zenredex.winks.SERVICE_ALERT_LEVEL",2);
					}else {
						serviceAlert("kr.co.zenredex.winks.SERVICE_ALERT_LEVEL",0);
					}
					return true;
				}
			});

			mPrefRSSI = (SwitchPreference) findPreference("rssi");
			// Always starts unchecked; onStart turns it back on when the saved distance alarm is
			// armed.
			mPrefRSSI.setChecked(false);
			mPrefRSSI.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
				@Override
				public boolean onPreferenceChange(Preference preference, Object o) {
					// Change listeners run before the new value is stored, so isChecked still
					// returns the old state here.
					mPrevRssiEnable = mPrefRSSI.isChecked();
					Log.d(TAG,"prevRSSI "+mPrevRssiEnable);
					boolean en = (boolean)o;
					// Polling is switched first; turning the switch on then opens the distance
					// dialog, and turning it off sends another polling-off broadcast from
					// disableDistanceRssi.
					Intent intent = new Intent("kr.co.zenredex.winks.SERVICE_POLLING_RSSI");
					intent.putExtra("kr.co.zenredex.winks.EXTRA_DATA",en);
					sendAppBroadcast(intent);
					if(en==true) {
						enableDistanceRssi();
					}else
						disableDistanceRssi();
					return true;
				}
			});

			mPrefBattery = findPreference("battery");
			// Uses the static last level, which stays 0 until a battery report arrives in this
			// process.
			setSummaryToBattery(false,mBatteryLevel,0);

			mPrefCamera = findPreference("camera");
			mPrefCamera.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Announces camera mode before opening CameraActivity; onResume sends the
					// matching stop once the user returns.
					Intent intent = new Intent("kr.co.zenredex.winks.SERVICE_CAMERA_START");
					sendAppBroadcast(intent);
					isCamera = true;

					Intent i = new Intent(getBaseContext(), CameraActivity.class);
					startActivity(i);
					return false;
				}
			});

			mPrefPictures = findPreference("pictures");
			mPrefPictures.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Opens the system viewer on the external-storage image collection.
					Intent intent = new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivity(intent);
					return false;
				}
			});

			// The phone number is shown as the summary, and the listener saves each accepted edit
			// under the same key before updating the summary.
			String phone = mPref.getValue("phone","");
			mPrefPhone  = (EditTextPreference) findPreference("phone");
			mPrefPhone.setSummary(phone);
			mPrefPhone.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
				@Override
				public boolean onPreferenceChange(Preference preference, Object o) {
					mPref.put("phone",(String)o);
					preference.setSummary((String)o);
					return true;
				}
			});

			// Uses the same persistence pattern as the phone number, under the key message.
			String message = mPref.getValue("message","");
			mPrefMessage  = (EditTextPreference) findPreference("message");
			mPrefMessage.setSummary(message);
			mPrefMessage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
				@Override
				public boolean onPreferenceChange(Preference preference, Object o) {
					mPref.put("message",(String)o);
					preference.setSummary((String)o);
					return true;
				}
			});

			if(mPref.getValue("ACTIVE_SERVICE",0)!=0) {
			}

			mPrefConnect = (SwitchPreference) findPreference("connect");
			mPrefConnect.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
				@Override
				public boolean onPreferenceChange(Preference preference, Object o) {
					Log.d(TAG,preference.getKey()+" "+o.toString());
					boolean value = (boolean)o;
					// Saved as BOOT_CONNECT on every toggle, whichever way it goes.
					mPref.put("BOOT_CONNECT",value);

					// Runs on the Timer's own thread, so it cancels the timer and passes
					// re-enabling to mHandler, which was created on the UI thread in onCreate.
					TimerTask mTask = new TimerTask() {
						@Override
						public void run() {
							mTimer.cancel();
							mTimer = null;
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									mPrefConnect.setEnabled(true);
								}
							}, 100);
						}
					};

					// The switch stays disabled for 5 s plus 100 ms, so on and off toggles cannot
					// start and stop the service back to back.
					mPrefConnect.setEnabled(false);
					mTimer = new Timer();
					mTimer.schedule(mTask, 5000); // re-enable the switch after 5 seconds

					if(value==true) {
						// Marking the client as connecting makes updateConnectionState show
						// scanning at once rather than waiting for a service report.
						mClientState = BluetoothProfile.STATE_CONNECTING;
						startBLEService(false);
					}else {
						stopBLEService();
					}
					updateConnectionState();
					return true;
				}
			});
			// Returning false keeps the default click handling, which toggles the switch and calls
			// the change listener above.
			mPrefConnect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Log.d(TAG,"Click mPrefConnect");
					return false;
				}
			});

			mPrefDelete = findPreference("delete");
			mPrefDelete.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					deleteWinkDialog();

					return false;
				}
			});

			mPrefLocation = findPreference("location");
			mPrefLocation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(getBaseContext(), LocationActivity.class);
					startActivity(i);
					return false;
				}
			});

			mPrefTestSMS = findPreference("testsms");
			mPrefTestSMS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					testSMSDialog();
					return false;
				}
			});


			// Both switches stay disabled until an ACTION_CONNECTION_STATE report with a nonzero
			// active service enables them.
			mPrefFind.setChecked(false);
			mPrefFind.setEnabled(false);
			mPrefRSSI.setEnabled(false);
			// Runs after mPrefConnect and mPrefStatus are assigned, because updateConnectionState
			// reads both.
			updateConnectionState();
			updateDeviceName();

		}

		/**
		 * Asks for confirmation before deleteWink runs; Cancel only closes the dialog.
		 */
		private void deleteWinkDialog(){
			AlertDialog.Builder builder = new AlertDialog.Builder(getBaseContext());

			builder.setTitle(R.string.app_name);
			builder.setMessage(getResources().getString(R.string.Delete_Wink));
			builder.setPositiveButton(getResources().getString(R.string.OK),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteWink();
						}
					}
			);

			builder.setNegativeButton(getResources().getString(R.string.Cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}
			);

			AlertDialog alert = builder.create();
			// The window is typed as a system alert and flagged to wake the screen and appear over
			// the lock screen.
			alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			alert.show();

		}


		/**
		 * Unpairs the saved address and stops the service, then writes back the placeholder values
		 * onCreate uses as defaults, hands over to ConnectActivity and finishes this activity.
		 */
		private void deleteWink(){
			Toast.makeText(getBaseContext(),"Remove", Toast.LENGTH_SHORT).show();
			BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter adapter = bluetoothManager.getAdapter();
			BluetoothDevice device = adapter.getRemoteDevice(mDeviceAddress);
		    unpairDevice(device);
			
			stopBLEService();
			/*Clean Preference*/
			mPref.put("PREF_DEVICE_NAME","None");
			mPref.put("PREF_DEVICE_ADDRESS","00:00:00:00:00:00");
			mPref.put("DEVICE_PAIRING",BluetoothDevice.BOND_NONE);
			mPref.put("DEVICE_CLIENT_CONNECT",0); 
			mPref.put("DEVICE_SERVER_CONNECT",0);
			// Clearing the alarm flag means a later onCreate reads it as false, so the RSSI switch
			// is not turned back on.
			mPref.put("REGISTER_WINK", false);
			mPref.put("PREF_DISTANCE_RSSI_ALRAM", false);
		
			updateDeviceName();
			Intent intent = new Intent(getBaseContext(), ConnectActivity.class);
			startActivity(intent);
			finish();
		}

        /**
         * Uses the same confirmation dialog form as deleteWinkDialog; OK broadcasts
         * SERVICE_TEST_SMS.
         */
        private void testSMSDialog(){
            AlertDialog.Builder builder = new AlertDialog.Builder(getBaseContext());

            builder.setTitle(R.string.app_name);
            builder.setMessage(getResources().getString(R.string.Test_SMS));
            builder.setPositiveButton(getResources().getString(R.string.OK),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent("kr.co.zenredex.winks.SERVICE_TEST_SMS");
                            sendAppBroadcast(intent);
						}
					}
			);

            builder.setNegativeButton(getResources().getString(R.string.Cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}
			);

            AlertDialog alert = builder.create();
            alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            alert.show();

        }

		/**
		 * Disarms and persists the alarm, then sends the threshold with the alarm flag false and a
		 * separate polling-off broadcast; it is called both when the switch is turned off and from
		 * the dialog's Cancel.
		 */
		private void disableDistanceRssi(){
			mDistanceRssiAlarm = false;
			mPref.put("PREF_DISTANCE_RSSI_ALRAM", mDistanceRssiAlarm);

			Intent intent = new Intent("kr.co.zenredex.winks.SERVICE_DISTANCE_RSSI");
			intent.putExtra("kr.co.zenredex.winks.EXTRA_DATA", mDistanceRssi);
			intent.putExtra("kr.co.zenredex.winks.EXTRA_DATA2",mDistanceRssiAlarm);
			sendAppBroadcast(intent);

			Intent pollingIntent = new Intent("kr.co.zenredex.winks.SERVICE_POLLING_RSSI");
			pollingIntent.putExtra("kr.co.zenredex.winks.EXTRA_DATA",false);
			sendAppBroadcast(pollingIntent);
		}

		/**
		 * Arms the alarm at the current threshold and opens a dialog whose seek bar picks a new
		 * threshold while a bar shows the live signal.
		 */
		private void enableDistanceRssi(){

			// Maps the threshold to a seek bar step with step = 15 - (rssi + 100), so the default
			// -90 gives 5 and -100 gives 15.
			int step = 15-(mDistanceRssi+100);
			View v = View.inflate(getBaseContext(), R.layout.dialog_distance, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(getBaseContext());
			final SeekBar seekbar = (SeekBar)v.findViewById(R.id.seekBarRssi);
			seekbar.setMax(15);
			seekbar.setProgress(step);
			final TextView tvStep = (TextView)v.findViewById(R.id.textViewStep);
			tvStep.setText("step="+step);
			mDistanceBar = (ProgressBar)v.findViewById(R.id.barDistance);

			// Arming here is not persisted; only OK writes it to preferences, and Cancel disarms
			// it.
			mDistanceRssiAlarm = true;
			Intent intent = new Intent("kr.co.zenredex.winks.SERVICE_DISTANCE_RSSI");
			intent.putExtra("kr.co.zenredex.winks.EXTRA_DATA", mDistanceRssi);
			intent.putExtra("kr.co.zenredex.winks.EXTRA_DATA2", mDistanceRssiAlarm);
			sendAppBroadcast(intent);

			// Polling runs every 500 ms while the dialog is open, so the distance bar follows the
			// signal.
			Intent intervalIntent = new Intent("kr.co.zenredex.winks.SERVICE_POLLING_RSSI_INTERVAL");
			intervalIntent.putExtra("kr.co.zenredex.winks.EXTRA_DATA",500);
			sendAppBroadcast(intervalIntent);

			builder.setTitle(getResources().getString(R.string.Distance));
			builder.setView(v);
			builder.setPositiveButton(getResources().getString(R.string.OK),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Dropping the view references stops the RSSI and signal handlers from
							// updating a dismissed dialog.
							mDistanceBar   = null;
							mDistanceTitle = null;
							// Reverses the mapping above: step 5 gives 15 - 5 - 100 = -90, step 0
							// gives -85 and step 15 gives -100.
							mDistanceRssi = 15-seekbar.getProgress()-100;
							mDistanceRssiAlarm = true;
							Log.d(TAG,"set distance rssi "+mDistanceRssi);
	 
							mPref.put("PREF_DISTANCE_RSSI", mDistanceRssi);
							mPref.put("PREF_DISTANCE_RSSI_ALRAM", mDistanceRssiAlarm);
 
							Intent intent = new Intent("kr.co.zenredex.winks.SERVICE_DISTANCE_RSSI");
							intent.putExtra("kr.co.zenredex.winks.EXTRA_DATA", mDistanceRssi);
							intent.putExtra("kr.co.zenredex.winks.EXTRA_DATA2", mDistanceRssiAlarm);
							// EXTRA_DATA3 is set only on this confirmed path; live slider updates
							// send the threshold without it.
							intent.putExtra("kr.co.zenredex.winks.EXTRA_DATA3",true);
							sendAppBroadcast(intent);
							
							// Once the threshold is confirmed, polling slows to 2000 ms.
							Intent intervalIntent = new Intent("kr.co.zenredex.winks.SERVICE_POLLING_RSSI_INTERVAL");
							intervalIntent.putExtra("kr.co.zenredex.winks.EXTRA_DATA",2000);
							sendAppBroadcast(intervalIntent);

						}
					}
			);

			builder.setNegativeButton(getResources().getString(R.string.Cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							mPrefRSSI.setChecked(false);
							disableDistanceRssi();
						}
					}
			);

			AlertDialog alert = builder.create();
			alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			alert.show();

			// The title view exists only after show(), so it is looked up afterwards through the
			// platform's alertTitle identifier and coloured blue, matching signal level 2.
			int titleId = alert.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
			mDistanceTitle = (TextView)alert.findViewById(titleId);
			mDistanceTitle.setTextColor(getResources().getColor(android.R.color.holo_blue_light));

			seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
					tvStep.setText("step="+i);
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Each released drag sends the new threshold at once, but it is saved to
					// preferences only when OK is pressed.
					mDistanceRssi = 15-seekBar.getProgress()-100;
					mDistanceRssiAlarm = true;
					Log.d(TAG,"set distance rssi "+mDistanceRssi);
					Intent intent = new Intent("kr.co.zenredex.winks.SERVICE_DISTANCE_RSSI");
					intent.putExtra("kr.co.zenredex.winks.EXTRA_DATA", mDistanceRssi);
					intent.putExtra("kr.co.zenredex.winks.EXTRA_DATA2",mDistanceRssiAlarm);
					sendAppBroadcast(intent);
				}
			});

		}
		
		/**
		 * Reads the name and address from storage each time and shows them as "name (address)".
		 */
		private void updateDeviceName(){
			mDeviceName = mPref.getValue("PREF_DEVICE_NAME", "None");
			mDeviceAddress = mPref.getValue("PREF_DEVICE_ADDRESS","00:00:00:00:00:00");
			mPrefDevice.setSummary(String.format("%s (%s)", mDeviceName, mDeviceAddress));
		}
		
		/**
		 * Registering here and unregistering in onStop keeps the receiver active only between
		 * these two callbacks.
		 */
		@Override
		public void onStart() {
			super.onStart();
			Log.d(TAG, "OnStart");

			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
			// setChecked does not call the change listener, so the service is started by the check
			// below rather than by the switch's listener.
			if(mStartupConnect==true) {
				mStartupConnect = false;
				Log.d(TAG, "updateConnectionState");
				if (mPrefConnect.isChecked() == false) {
					mPrefConnect.setChecked(true);
					updateConnectionState();
				}
			}
			if(mPrefConnect.isChecked()){
				Log.d(TAG,"startBLEService");
				// mStartupConnect is always false at this point, because the branch above clears
				// it before this call.
				startBLEService(mStartupConnect);
			}

			// setChecked skips the listener here as well, so the distance dialog does not reopen
			// and no broadcast is sent.
			if(mDistanceRssiAlarm==true){
				Log.d(TAG,"OnStart");
				mPrefRSSI.setChecked(true);
 			} 
		}
		
		/**
		 * Each time the screen resumes, it broadcasts a connection-state query and the foreground
		 * notice, and it ends camera mode if the camera screen was opened.
		 */
		@Override
		public void onResume() {
			Log.d(TAG, "onResume");
			super.onResume();
			
			Intent intent = new Intent("kr.co.zenredex.winks.SERVICE_QUERY_CONNECTION_STATE");
			sendAppBroadcast(intent);

			updateDeviceName();
			Intent foregroundIntent = new Intent("kr.co.zenredex.winks.SERVICE_FOREGROUND");
			sendAppBroadcast(foregroundIntent);

			if(isCamera==true){
				Intent cameraStopIntent = new Intent("kr.co.zenredex.winks.SERVICE_CAMERA_STOP");
				sendAppBroadcast(cameraStopIntent);
				isCamera = false;
			}
		}

		/**
		 * Sets a 1500 ms polling interval and sends SERVICE_BACKGROUND only when the last known
		 * client state is connected.
		 */
		@Override
		public void onPause() {
			Log.d(TAG, "onPause");
			Intent intent = new Intent("kr.co.zenredex.winks.SERVICE_POLLING_RSSI_INTERVAL");
			intent.putExtra("kr.co.zenredex.winks.EXTRA_DATA",1500);
			sendAppBroadcast(intent);

				if(mClientState == BluetoothProfile.STATE_CONNECTED){
					Intent backgroundIntent = new Intent("kr.co.zenredex.winks.SERVICE_BACKGROUND");
					sendAppBroadcast(backgroundIntent);
				}
			super.onPause();
		}

		@Override
		public void onStop() {
			Log.d(TAG, "OnStop");
			unregisterReceiver(mGattUpdateReceiver);
 			super.onStop();
		}
		
		/**
		 * Cancels a pending re-enable timer so its task does not run after the fragment is gone.
		 */
		@Override
		public void onDestroy() {
			Log.d(TAG, "onDestroy");
 			if(mTimer!=null) {
				mTimer.cancel();
				mTimer = null;
			}
			super.onDestroy();
		}


	}

	/**
	 * Runs on the main thread for the actions in makeGattUpdateIntentFilter and writes the
	 * reported values into the shared fields and preferences.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
    		@Override
    		public void onReceive(Context context, Intent intent) {
    			final String action = intent.getAction();
				Log.d(TAG,"Rx:"+action);
    			if ("kr.co.zenredex.winks.ACTION_GATT_CONNECTED".equals(action)) {
    				updateConnectionState();
    				invalidateOptionsMenu();
    			} else if ("kr.co.zenredex.winks.ACTION_GATT_DISCONNECTED".equals(action)) {
    				updateConnectionState();
    				invalidateOptionsMenu();
    			}else if("kr.co.zenredex.winks.ACTION_CONNECTION_STATE".equals(action)){
					// Expects exactly four ints: bond state, client state, active service and
					// location mode. A missing array or one of another length leaves the fields
					// unchanged, but the status is still refreshed.
					final int[] data = intent.getIntArrayExtra("kr.co.zenredex.winks.EXTRA_DATA");
    				if(data!=null) {
						if(data.length==4){
							mBondState  = data[0];
							mClientState = data[1];
							mActiveService = data[2];
							mLocationMode = data[3];
							// A nonzero active service enables the find and RSSI switches; for
							// example, a report with STATE_CONNECTED and active service 1 enables
							// them and sets signal level 2.
							final boolean enable = mActiveService != 0;
							mSignalLevel = (mClientState!=BluetoothProfile.STATE_DISCONNECTED)?2:0;
							updateSignalLevel();
							// After 500 ms the find switch is reset to off, both switches get the
							// new enabled state, and the battery summary is refreshed.
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									mPrefFind.setChecked(false);
									setSummaryToBattery(true,mBatteryLevel,30);
									mPrefFind.setEnabled(enable);
									mPrefRSSI.setEnabled(enable);
								}
							},500);
						}
    				}
    				
    				updateConnectionState();
    				invalidateOptionsMenu();
    			}else if("kr.co.zenredex.winks.ACTION_REPORT_RSSI".equals(action)){
 					// Defaults to -100 when the extra is missing, which puts the distance bar at
 					// 15.
 					mRssi = intent.getIntExtra("kr.co.zenredex.winks.EXTRA_DATA", -100);
 					runOnUiThread(new Runnable() {
 						public void run() {
 							boolean connected = mPrefRSSI.isChecked();
							if(mDistanceBar!=null){
								// Clamps rssi + 100 into 0..15 and inverts it, using the same
								// scale as the seek bar step. For example, -90 gives 10 and then
								// 5, -60 gives 40, clamped to 15 and then 0, and -110 clamps to 0
								// and then 15.
								int r = mRssi+100;
								r = Math.max(0,r); // if r<0 then r=0
								r = Math.min(r,15);
								r = 15-r;
								mDistanceBar.setProgress(r);
							}
 						}
 					});
    			}else if("kr.co.zenredex.winks.ACTION_REPORT_BATTERY".equals(action)){
					// The level defaults to 0 when the extra is missing.
					mBatteryLevel = intent.getIntExtra("kr.co.zenredex.winks.EXTRA_DATA",0);
					runOnUiThread(new Runnable() {
						public void run() {
							setSummaryToBattery(true,mBatteryLevel,30);
						}
					});
				}else if("kr.co.zenredex.wins.ACTION_REPORT_SIGNAL".equals(action)) {
   					mSignalLevel = intent.getIntExtra("kr.co.zenredex.winks.EXTRA_DATA",2);
					updateSignalLevel();
    			}else if("kr.co.zenredex.winks.ACTION_TIMEOUT_FIND_WINK".equals(action)){
    				mPrefFind.setChecked(false);
    			}

    		}
    	};

	/**
	 * Each action here must be spelled exactly as mGattUpdateReceiver compares it, or its
	 * broadcasts are never handled.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("kr.co.zenredex.winks.ACTION_GATT_CONNECTED");
		intentFilter.addAction("kr.co.zenredex.winks.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("kr.co.zenredex.winks.ACTION_CONNECTION_STATE");
		intentFilter.addAction("kr.co.zenredex.winks.ACTION_REPORT_RSSI");
		intentFilter.addAction("kr.co.zenredex.winks.ACTION_REPORT_BATTERY");
		intentFilter.addAction("kr.co.zenredex.wins.ACTION_REPORT_SIGNAL");
		intentFilter.addAction("kr.co.zenredex.winks.ACTION_TIMEOUT_FIND_WINK");
		return intentFilter;
	}
	
	
	/**
	 * Animates the status icon while the status is scanning. Every 100 ms it advances a counter,
	 * and on every third tick it posts an icon change, so the marker moves roughly every 300 ms
	 * through four drawables.
	 */
	private class ScanningThread extends Thread {
		private volatile boolean isRunning = true;
		private int count = 0;
		private int blueMarkers[] = { R.drawable.marker1,R.drawable.marker2,R.drawable.marker3,R.drawable.marker4};
		
		public void stopThread() {
			isRunning = false;
		}
		
		@Override
		public void run() {
			super.run();
			
			// The loop exits after stopThread clears the flag, at the latest once the current 100
			// ms sleep ends.
			while(isRunning==true) {
				if(count++%3==0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The posted runnable reads count when it runs, after the increment;
							// ticks 0, 3, 6 and 9 leave count at 1, 4, 7 and 10, giving indices 0,
							// 1, 2 and 3 before wrapping.
							mPrefStatus.setIcon(blueMarkers[(count/3)%4]);
						}
					});
 				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// This final post restores the static icon once the loop ends.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mPrefStatus.setIcon(R.drawable.status_icon2);
				}
			});

		}
	}
	
	/**
	 * Creates and starts a thread only when none is recorded.
	 */
	private void startScanningThread() {
		if(mScanningThread==null) {
			mScanningThread = new ScanningThread();
			mScanningThread.start();
		}
		
	}
	
	/**
	 * Blocks the calling UI thread until the animation thread ends; if join is interrupted, the
	 * reference stays set, so later start calls create no new thread.
	 */
	private void stopScanningThread() {
		if(mScanningThread!=null) {
			mScanningThread.stopThread();
			try {
				mScanningThread.join();
				mScanningThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
}
