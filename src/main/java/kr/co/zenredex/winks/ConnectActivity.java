/*
 * The launcher. With a tag registered it hands over to MainActivity at once; else it scans for
 * Bluetooth LE devices while in front, lists each one found, and saves the one picked as the tag.
 */
package kr.co.zenredex.winks;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ConnectActivity extends Activity {
	private static final String TAG = ConnectActivity.class.getSimpleName();
	/**
	 * Request code matched in onActivityResult for the enable-Bluetooth dialog.
	 */
	private static final int REQUEST_ENABLE_BT = 1;

	private BLEPreferences mPref;
	private BluetoothAdapter mBluetoothAdapter;
	private DeviceListAdapter mDeviceListAdapter;
	/**
	 * Guards against a second startLeScan, or a stopLeScan with no scan running. It stays false
	 * when startLeScan fails, so the next onResume tries again.
	 */
	private boolean mScanning = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPref = new BLEPreferences(getBaseContext());
		// Returning before setContentView leaves the list adapter unset. The checks in onResume
		// and onPause keep later callbacks from touching fields that were never set.
		if (mPref.getValue(BLEPreferences.REGISTER_WINK, false)) {
			startActivity(new Intent(getBaseContext(), MainActivity.class));
			finish();
			return;
		}

		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = (bluetoothManager == null) ? null : bluetoothManager.getAdapter();
		// Either no Bluetooth at all or no LE support ends the activity.
		if (mBluetoothAdapter == null
				|| !getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		setContentView(R.layout.activity_connect);
		mDeviceListAdapter = new DeviceListAdapter();
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(mDeviceListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				registerWink(mDeviceListAdapter.getItem(position));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skips scanning when onCreate has already called finish.
		if (isFinishing()) {
			return;
		}
		// Scanning waits here: once the dialog closes, the activity resumes and this method runs
		// again.
		if (!mBluetoothAdapter.isEnabled()) {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
			return;
		}
		scanLeDevice(true);
	}

	/**
	 * Without Bluetooth no tag can be found, so a refusal to turn it on closes the app.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			finish();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Null when onCreate returned before the adapter was found.
		if (mBluetoothAdapter != null) {
			scanLeDevice(false);
		}
	}

	private void scanLeDevice(boolean enable) {
		if (enable && !mScanning) {
			mScanning = mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else if (!enable && mScanning) {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		Log.d(TAG, "scanning " + mScanning);
	}

	/**
	 * Saves the picked device as the tag and opens the settings screen, which connects to it.
	 */
	private void registerWink(BluetoothDevice device) {
		// The scan stops before the choice is saved, so no more rows arrive.
		scanLeDevice(false);
		mPref.put(BLEPreferences.DEVICE_NAME, deviceName(device));
		mPref.put(BLEPreferences.DEVICE_ADDRESS, device.getAddress());
		// Stores the bond state as it is at the moment the tag is picked.
		mPref.put(BLEPreferences.DEVICE_PAIRING, device.getBondState());
		mPref.put(BLEPreferences.REGISTER_WINK, true);

		Intent intent = new Intent(getBaseContext(), MainActivity.class);
		intent.putExtra(MainActivity.EXTRAS_STARTUP_CONNECT, true);
		startActivity(intent);
		finish();
	}

	private String deviceName(BluetoothDevice device) {
		String name = device.getName();
		// A null or empty name shows as the unknown-device string.
		return (name == null || name.length() == 0) ? getString(R.string.unknown_device) : name;
	}

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// The list is changed only on the UI thread, which is where the adapter is read.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mDeviceListAdapter.addDevice(device);
				}
			});
		}
	};

	/**
	 * One listitem_device row for each device found, each device once.
	 */
	private class DeviceListAdapter extends BaseAdapter {
		private final ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();

		void addDevice(BluetoothDevice device) {
			// BluetoothDevice equality compares addresses, so repeated advertisements from one tag
			// add only one row.
			if (!mDevices.contains(device)) {
				mDevices.add(device);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return mDevices.size();
		}

		@Override
		public BluetoothDevice getItem(int position) {
			return mDevices.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id; rows are only ever appended, so an id stays stable
			// while the list lives.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Recycled rows are refilled with the device at their new position.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.listitem_device, parent, false);
			}
			BluetoothDevice device = mDevices.get(position);
			((TextView) view.findViewById(R.id.device_name)).setText(deviceName(device));
			((TextView) view.findViewById(R.id.device_address)).setText(device.getAddress());
			return view;
		}
	}
}
