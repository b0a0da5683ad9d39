/*
 * Keeps the GATT connection to the saved tag while it runs. It takes its commands as broadcasts
 * from MainActivity and CameraActivity and answers with broadcasts within the app: connection
 * changes, battery, RSSI, signal level, find time-out and, in camera mode, the tag's key codes.
 * A connection that drops while it runs is a link loss: the position is saved and the SMS sent.
 */
package kr.co.zenredex.winks;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;
import java.util.UUID;

/**
 * A started, unbound service: the first start opens the GATT connection and later starts reuse it.
 * Commands arrive as broadcasts through mCommandReceiver, and results leave as broadcasts from the
 * GATT callback and the Handler runnables.
 */
public class BLEService extends Service {
	private static final String TAG = BLEService.class.getSimpleName();

	private static final String PREFIX = "kr.co.zenredex.winks.";
	/**
	 * Broadcasts the service sends; broadcast() restricts each of them to this app's package.
	 */
	public static final String ACTION_GATT_CONNECTED       = PREFIX + "ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED    = PREFIX + "ACTION_GATT_DISCONNECTED";
	public static final String ACTION_CONNECTION_STATE     = PREFIX + "ACTION_CONNECTION_STATE";
	public static final String ACTION_REPORT_BATTERY       = PREFIX + "ACTION_REPORT_BATTERY";
	public static final String ACTION_REPORT_RSSI          = PREFIX + "ACTION_REPORT_RSSI";
	/** Spelled as MainActivity listens for it. */
	public static final String ACTION_REPORT_SIGNAL        = "kr.co.zenredex.wins.ACTION_REPORT_SIGNAL";
	public static final String ACTION_TIMEOUT_FIND_WINK    = PREFIX + "ACTION_TIMEOUT_FIND_WINK";
	public static final String ACTION_DATA_AVAILABLE       = PREFIX + "ACTION_DATA_AVAILABLE";

	/**
	 * Commands the service takes. makeCommandIntentFilter lists every one of them, and
	 * mCommandReceiver handles them from onCreate until onDestroy.
	 */
	public static final String SERVICE_ALERT_LEVEL         = PREFIX + "SERVICE_ALERT_LEVEL";
	public static final String SERVICE_POLLING_RSSI        = PREFIX + "SERVICE_POLLING_RSSI";
	public static final String SERVICE_POLLING_RSSI_INTERVAL = PREFIX + "SERVICE_POLLING_RSSI_INTERVAL";
	public static final String SERVICE_DISTANCE_RSSI       = PREFIX + "SERVICE_DISTANCE_RSSI";
	public static final String SERVICE_QUERY_CONNECTION_STATE = PREFIX + "SERVICE_QUERY_CONNECTION_STATE";
	public static final String SERVICE_CAMERA_START        = PREFIX + "SERVICE_CAMERA_START";
	public static final String SERVICE_CAMERA_ACTIVATED    = PREFIX + "SERVICE_CAMERA_ACTIVATED";
	public static final String SERVICE_CAMERA_STOP         = PREFIX + "SERVICE_CAMERA_STOP";
	public static final String SERVICE_TEST_SMS            = PREFIX + "SERVICE_TEST_SMS";
	public static final String SERVICE_FOREGROUND          = PREFIX + "SERVICE_FOREGROUND";
	public static final String SERVICE_BACKGROUND          = PREFIX + "SERVICE_BACKGROUND";

	/**
	 * Carries a different type per action: an int for battery, filtered RSSI, signal level,
	 * polling interval and threshold; an int array for the connection state; and a boolean for
	 * polling on or off.
	 */
	public static final String EXTRA_DATA       = PREFIX + "EXTRA_DATA";
	public static final String EXTRA_DATA2      = PREFIX + "EXTRA_DATA2";
	public static final String EXTRA_STRING     = PREFIX + "EXTRA_STRING";
	public static final String EXTRA_IS_CONNECT = PREFIX + "EXTRA_IS_CONNECT";
	public static final String ALERT_LEVEL      = PREFIX + "ALERT_LEVEL";

	// The tag's GATT layout: standard Immediate Alert and Battery services, and a Nordic UART
	// service whose TX characteristic notifies the tag's key codes.
	public static final UUID IMMEDIATE_ALERT_SERVICE = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
	public static final UUID ALERT_LEVEL_CHAR        = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
	public static final UUID BATTERY_SERVICE         = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	public static final UUID BATTERY_LEVEL_CHAR      = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	public static final UUID UART_SERVICE            = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID UART_TX_CHAR            = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** A find alert goes back to level 0 after this time. */
	private static final int FIND_TIMEOUT = 10000;
	/**
	 * One id for the foreground notice, so repeated calls replace the notification instead of
	 * adding one.
	 */
	private static final int NOTIFICATION_ID = 1;

	private BLEPreferences mPref;
	/**
	 * Runs the find time-out and the RSSI polling loop on the main thread; onDestroy clears all of
	 * its pending work at once.
	 */
	private Handler mHandler;
	/**
	 * Non-null from the first connectGatt until onDestroy. onStartCommand connects only while it
	 * is null, so repeated starts never open a second connection.
	 */
	private BluetoothGatt mGatt;
	/**
	 * Holds the last state the GATT callback reported, and connect sets it to CONNECTING. RSSI
	 * polling reads only while it is CONNECTED, and it is the second entry of the connection-state
	 * array.
	 */
	private int mClientState = BluetoothProfile.STATE_DISCONNECTED;
	/**
	 * Becomes 1 once notifications on the UART TX characteristic are switched on, and 0 again on
	 * each disconnect. It is the third entry of the connection-state array.
	 */
	private int mActiveService = 0;
	/** Set in onDestroy, so the disconnect it causes is no link loss. */
	private boolean mStopping = false;
	/**
	 * Reset to true on each connect, so the first RSSI reading seeds LowPassFilter instead of
	 * being blended with readings from an earlier connection.
	 */
	private boolean mFirstRssi = true;
	/**
	 * Kept so that a new interval restarts polling only when polling was on.
	 */
	private boolean mPolling = false;
	/**
	 * Milliseconds between RSSI reads.
	 */
	private int mPollingInterval = 2000;
	/**
	 * dBm threshold for signal level 1. onCreate loads it with -90 as the default, and
	 * SERVICE_DISTANCE_RSSI replaces it in memory only.
	 */
	private int mDistanceRssi;
	private boolean mDistanceRssiAlarm;
	/** -1 until the first RSSI reading after a connect. */
	private int mSignalLevel = -1;
	/**
	 * Only while this is true are the tag's UART notifications forwarded as ACTION_DATA_AVAILABLE.
	 */
	private boolean mCameraMode = false;

	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler(Looper.getMainLooper());
		mPref = new BLEPreferences(this);
		// Threshold and alarm come from preferences only here; later commands change them in
		// memory without saving.
		mDistanceRssi = mPref.getValue(BLEPreferences.DISTANCE_RSSI, -90);
		mDistanceRssiAlarm = mPref.getValue(BLEPreferences.DISTANCE_RSSI_ALARM, false);
		registerReceiver(mCommandReceiver, makeCommandIntentFilter());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mGatt == null) {
			// A null intent, as the system passes on a sticky restart, gives a background connect.
			boolean direct = intent != null && intent.getBooleanExtra(EXTRA_IS_CONNECT, false);
			connect(direct);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Set before the disconnect, so the DISCONNECTED callback this causes skips onLinkLoss and
		// no SMS goes out.
		mStopping = true;
		unregisterReceiver(mCommandReceiver);
		// Cancels both the pending find time-out and the RSSI polling loop.
		mHandler.removeCallbacksAndMessages(null);
		if (mGatt != null) {
			mGatt.disconnect();
			mGatt.close();
			mGatt = null;
		}
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// No binding is offered: clients talk to the service only through broadcasts.
		return null;
	}

	/**
	 * Connects to the saved tag: directly when asked, else in the background whenever it comes in
	 * range.
	 */
	private void connect(boolean direct) {
		// An empty or malformed address fails checkBluetoothAddress and leaves mGatt null, so the
		// next start tries again.
		String address = mPref.getValue(BLEPreferences.DEVICE_ADDRESS, "");
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
		if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			Log.w(TAG, "No adapter or no tag saved: " + address);
			return;
		}
		Log.i(TAG, "connect " + address + (direct ? " directly" : " in the background"));
		BluetoothDevice device = adapter.getRemoteDevice(address);
		// Set before connectGatt, so if the attempt fails, the DISCONNECTED callback sees
		// CONNECTING as the previous state and does not count it as a link loss.
		mClientState = BluetoothProfile.STATE_CONNECTING;
		// autoConnect is the inverse of direct: false tries once now, true waits for the tag to
		// come into range.
		mGatt = device.connectGatt(this, !direct, mGattCallback);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.i(TAG, "onConnectionStateChange " + status + " " + newState);
			// Kept to tell the drop of a live link apart from a failed connect attempt.
			int previous = mClientState;
			mClientState = newState;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// Reset so the next reading seeds the filter. Because -1 matches no level, the
				// first level after a connect is always broadcast.
				mFirstRssi = true;
				mSignalLevel = -1;
				mPref.put(BLEPreferences.LOCATION_MODE, LocationActivity.MODE_CONNECTED);
				broadcast(new Intent(ACTION_GATT_CONNECTED));
				broadcastConnectionState();
				// Continues in onServicesDiscovered, which enables notifications and then reads
				// the battery.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Cleared before the broadcasts, so the state array shows no active service.
				mActiveService = 0;
				if (!mStopping && previous == BluetoothProfile.STATE_CONNECTED) {
					// Runs before the broadcasts, so the state array already carries the link-loss
					// location mode.
					onLinkLoss();
				}
				broadcast(new Intent(ACTION_GATT_DISCONNECTED));
				broadcastConnectionState();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// On failure nothing is broadcast and the battery is not read.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "onServicesDiscovered " + status);
				return;
			}
			// With the UART TX characteristic present and notifications enabled locally, the tag's
			// CCCD is written as well. The service is marked active even if that write then fails.
			BluetoothGattCharacteristic tx = getCharacteristic(UART_SERVICE, UART_TX_CHAR);
			if (tx != null && gatt.setCharacteristicNotification(tx, true)) {
				mActiveService = 1;
				BluetoothGattDescriptor config = tx.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
				if (config != null) {
					config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					// The battery is read once this write is done: one request at a time.
					if (gatt.writeDescriptor(config)) {
						broadcastConnectionState();
						return;
					}
				}
			}
			// Reached when there is no UART, no CCCD, or the write was refused, so the battery is
			// read at once instead of after onDescriptorWrite.
			broadcastConnectionState();
			readBattery();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Follows the CCCD write whatever its status, so the battery read never competes with
			// a pending descriptor write.
			readBattery();
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Reads the first byte as an unsigned 8-bit value, for example 80 for a tag at 80
			// percent.
			if (status == BluetoothGatt.GATT_SUCCESS && BATTERY_LEVEL_CHAR.equals(characteristic.getUuid())) {
				Intent intent = new Intent(ACTION_REPORT_BATTERY);
				intent.putExtra(EXTRA_DATA, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
				broadcast(intent);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Each byte becomes two upper-case hex digits and a space, so the bytes 0x01 0xA0 give
			// "01 A0 " with a trailing space. %02X prints a negative byte as its unsigned value.
			if (mCameraMode && UART_TX_CHAR.equals(characteristic.getUuid())) {
				StringBuilder hex = new StringBuilder();
				for (byte b : characteristic.getValue()) {
					hex.append(String.format("%02X ", b));
				}
				Intent intent = new Intent(ACTION_DATA_AVAILABLE);
				intent.putExtra(EXTRA_STRING, hex.toString());
				broadcast(intent);
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				return;
			}
			// Seeding the filter with the first reading makes the first filtered value equal to
			// that reading.
			if (mFirstRssi) {
				mFirstRssi = false;
				LowPassFilter.set(rssi);
			}
			// The rounded filtered value is both reported and used for the signal level.
			int filtered = Math.round(LowPassFilter.pass(rssi));
			Intent intent = new Intent(ACTION_REPORT_RSSI);
			intent.putExtra(EXTRA_DATA, filtered);
			broadcast(intent);
			updateSignalLevel(filtered);
		}
	};

	private BluetoothGattCharacteristic getCharacteristic(UUID service, UUID characteristic) {
		// Null when there is no connection or the tag lacks the service or characteristic.
		BluetoothGattService gattService = mGatt == null ? null : mGatt.getService(service);
		return gattService == null ? null : gattService.getCharacteristic(characteristic);
	}

	private void readBattery() {
		// Does nothing on a tag without the Battery service.
		BluetoothGattCharacteristic battery = getCharacteristic(BATTERY_SERVICE, BATTERY_LEVEL_CHAR);
		if (battery != null) {
			mGatt.readCharacteristic(battery);
		}
	}

	/**
	 * 2 at or above the threshold + 5 dBm, 1 from the threshold up to that, 0 below it; armed,
	 * a change to 0 sets off the phone's alarm.
	 */
	private void updateSignalLevel(int rssi) {
		// With the threshold at -90: -85 gives 2, -86 and -90 give 1, and -91 gives 0.
		int level = (rssi >= mDistanceRssi + 5) ? 2 : (rssi >= mDistanceRssi) ? 1 : 0;
		// Only changes are broadcast, so a weak signal vibrates once when it drops to 0, not at
		// every reading.
		if (level == mSignalLevel) {
			return;
		}
		mSignalLevel = level;
		Intent intent = new Intent(ACTION_REPORT_SIGNAL);
		intent.putExtra(EXTRA_DATA, level);
		broadcast(intent);
		if (level == 0 && mDistanceRssiAlarm) {
			Log.i(TAG, "distance alarm " + rssi);
			((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
		}
	}

	private void writeAlertLevel(int level) {
		// Any running time-out is cancelled first, so a new find restarts the full 10 s and a
		// level of 0 stops it.
		mHandler.removeCallbacks(mFindTimeout);
		BluetoothGattCharacteristic alert = getCharacteristic(IMMEDIATE_ALERT_SERVICE, ALERT_LEVEL_CHAR);
		// Without the characteristic nothing is written and no time-out is started.
		if (alert == null) {
			Log.w(TAG, "No alert level on the tag");
			return;
		}
		// Written as one unsigned byte, so level 2 goes out as the single byte 2.
		alert.setValue(level, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		mGatt.writeCharacteristic(alert);
		if (level > 0) {
			// Only a non-zero level times out.
			mHandler.postDelayed(mFindTimeout, FIND_TIMEOUT);
		}
	}

	private final Runnable mFindTimeout = new Runnable() {
		@Override
		public void run() {
			// Turns the alert off before telling the UI that the find has ended.
			writeAlertLevel(0);
			broadcast(new Intent(ACTION_TIMEOUT_FIND_WINK));
		}
	};

	private final Runnable mPollRssi = new Runnable() {
		@Override
		public void run() {
			// Reads only while connected; the result arrives in onReadRemoteRssi.
			if (mGatt != null && mClientState == BluetoothProfile.STATE_CONNECTED) {
				mGatt.readRemoteRssi();
			}
			// Reschedules itself in every case, so polling carries on through a disconnect and
			// reads again after a reconnect. It stops only through setPolling(false) or onDestroy.
			mHandler.postDelayed(this, mPollingInterval);
		}
	};

	private void setPolling(boolean polling) {
		mPolling = polling;
		// Removing first keeps a single polling chain however often this is called.
		mHandler.removeCallbacks(mPollRssi);
		if (polling) {
			// The first read comes one interval later, not at once.
			mHandler.postDelayed(mPollRssi, mPollingInterval);
		}
	}

	/**
	 * Saves where the phone is as the tag's last position, shows it as link loss and sends the
	 * SMS.
	 */
	private void onLinkLoss() {
		Log.i(TAG, "link loss");
		// Saved before the position, so the mode shows link loss even when no location is found.
		mPref.put(BLEPreferences.LOCATION_MODE, LocationActivity.MODE_LINKLOSS);
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		try {
			// Takes the last known network fix only and makes no new request. A missing permission
			// or provider is caught and leaves the saved position unchanged.
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException | IllegalArgumentException e) {
			Log.w(TAG, "No network location", e);
		}
		if (location != null) {
			// Locale.US keeps a decimal point in every locale, so 37.5 and 127.25 are saved as
			// "37.500000,127.250000".
			mPref.put(BLEPreferences.LOCATION_POSITION,
					String.format(Locale.US, "%f,%f", location.getLatitude(), location.getLongitude()));
		}
		sendSMS();
	}

	private void sendSMS() {
		String phone = mPref.getValue("phone", "");
		String message = mPref.getValue("message", "");
		// If either the number or the message is empty, no SMS is sent.
		if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(message)) {
			Log.w(TAG, "SMS not sent: no phone number or no message");
			return;
		}
		// No sent or delivery intents are passed, so a failed send is not noticed here.
		SmsManager.getDefault().sendTextMessage(phone, null, message, null, null);
		Log.i(TAG, "SMS sent to " + phone);
	}

	private void startForegroundNotice() {
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(mPref.getValue(BLEPreferences.DEVICE_NAME, ""))
				.setOngoing(true)
				.build();
		startForeground(NOTIFICATION_ID, notification);
	}

	private void broadcastConnectionState() {
		// Without a connection the bond state reads BOND_NONE.
		int bondState = (mGatt == null) ? BluetoothDevice.BOND_NONE : mGatt.getDevice().getBondState();
		int locationMode = mPref.getValue(BLEPreferences.LOCATION_MODE, LocationActivity.MODE_DISCONNECT);
		Intent intent = new Intent(ACTION_CONNECTION_STATE);
		// The order is bond state, client state, active service, location mode. Once connected
		// with UART active, that gives for example {BOND_BONDED, STATE_CONNECTED, 1, 0}.
		intent.putExtra(EXTRA_DATA, new int[]{bondState, mClientState, mActiveService, locationMode});
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private final BroadcastReceiver mCommandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.d(TAG, "Rx:" + action);
			if (SERVICE_ALERT_LEVEL.equals(action)) {
				// A missing level counts as 0, which turns the alert off.
				writeAlertLevel(intent.getIntExtra(ALERT_LEVEL, 0));
			} else if (SERVICE_POLLING_RSSI.equals(action)) {
				setPolling(intent.getBooleanExtra(EXTRA_DATA, false));
			} else if (SERVICE_POLLING_RSSI_INTERVAL.equals(action)) {
				// A missing extra keeps the old interval. setPolling then restarts the loop with
				// the new value, but only if polling was on.
				mPollingInterval = intent.getIntExtra(EXTRA_DATA, mPollingInterval);
				setPolling(mPolling);
			} else if (SERVICE_DISTANCE_RSSI.equals(action)) {
				// Missing extras keep the current values; nothing is saved to preferences here.
				mDistanceRssi = intent.getIntExtra(EXTRA_DATA, mDistanceRssi);
				mDistanceRssiAlarm = intent.getBooleanExtra(EXTRA_DATA2, mDistanceRssiAlarm);
			} else if (SERVICE_QUERY_CONNECTION_STATE.equals(action)) {
				broadcastConnectionState();
			} else if (SERVICE_CAMERA_START.equals(action) || SERVICE_CAMERA_ACTIVATED.equals(action)) {
				mCameraMode = true;
			} else if (SERVICE_CAMERA_STOP.equals(action)) {
				mCameraMode = false;
			} else if (SERVICE_TEST_SMS.equals(action)) {
				sendSMS();
			} else if (SERVICE_BACKGROUND.equals(action)) {
				// BACKGROUND shows the foreground notice and FOREGROUND removes it.
				startForegroundNotice();
			} else if (SERVICE_FOREGROUND.equals(action)) {
				stopForeground(true);
			}
		}
	};

	private static IntentFilter makeCommandIntentFilter() {
		// Must list every action mCommandReceiver handles, or that command is never delivered.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(SERVICE_ALERT_LEVEL);
		intentFilter.addAction(SERVICE_POLLING_RSSI);
		intentFilter.addAction(SERVICE_POLLING_RSSI_INTERVAL);
		intentFilter.addAction(SERVICE_DISTANCE_RSSI);
		intentFilter.addAction(SERVICE_QUERY_CONNECTION_STATE);
		intentFilter.addAction(SERVICE_CAMERA_START);
		intentFilter.addAction(SERVICE_CAMERA_ACTIVATED);
		intentFilter.addAction(SERVICE_CAMERA_STOP);
		intentFilter.addAction(SERVICE_TEST_SMS);
		intentFilter.addAction(SERVICE_FOREGROUND);
		intentFilter.addAction(SERVICE_BACKGROUND);
		return intentFilter;
	}
}
