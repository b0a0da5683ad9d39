/*
 * Starts BLEService once the device has finished booting, but only if the stored BOOT_CONNECT flag
 * is set, the hardware reports Bluetooth LE and the Bluetooth adapter is on. Any other broadcast
 * action is logged and ignored, and each failed check logs a warning and returns without starting
 * anything.
 */
package kr.co.zenredex.winks;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    private static String TAG = BootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "Recieved broadcast intent: " + action);

        // This code initiates the connection service if
        // (1) The app is set to connect on boot
        // (2) The app receives 'boot complete'
        // (3) BLE is supported
        // (4) Bluetooth is on
        if (action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
            //
            // Check 1
            //
            boolean connect = new BLEPreferences(context).getValue(BLEPreferences.BOOT_CONNECT, false);
            // The default is false, so a device that never stored BOOT_CONNECT does not start the
            // service at boot.
            if (!connect) {
                Log.w(TAG, "Wink disconnected.");
                return;
            }

            //
            // Check 3
            //
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Log.w(TAG, "Bluetooth not support.");
                return;
            }

            //
            // Check 4
            //
            BluetoothManager bluetoothManager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            // Only the adapter's state at boot time is checked; turning Bluetooth on later does
            // not bring this receiver back, because it acts only on the boot action.
            if (!bluetoothAdapter.isEnabled()) {
                Log.w(TAG, "Bluetooth is disabled.");
                return;
            }

            Log.i(TAG, "start service.");
            // An explicit intent for BLEService with no extras.
            Intent serviceIntent = new Intent(context, BLEService.class);
            context.startService(serviceIntent);
        }
    }
}
