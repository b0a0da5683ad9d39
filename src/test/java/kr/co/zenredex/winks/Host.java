/*
 * Sets up the Android host around the app for the tests and drives it from outside. This covers
 * the BLE feature and permissions, a saved tag, the tag's GATT services and notifications,
 * system-side service starts, taps on preference rows, and draining the main looper. The order of
 * calls matters: startService must run after the app has asked for BLEService, and gatt() needs a
 * GATT the app has already opened. connectTag fills the static characteristic fields that keys
 * then reuses. Each step that hands work to the app ends with idle(), so posted work has run
 * before a test asserts.
 */
package kr.co.zenredex.winks;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * What the Android host does around the app in the tests: a phone with Bluetooth LE, the tag as
 * Robolectric's Bluetooth shadows see it, and the services that the app asks to start.
 */
final class Host {
    /**
     * The one address the tag has in every test. registered saves it, and device and
     * notifyConnection use it.
     */
    static final String ADDRESS = "C0:FF:EE:00:00:01";

    /**
     * Replaced on each connectTag call. keys writes into tx, so keys needs a prior connectTag.
     */
    static BluetoothGattService uart;
    static BluetoothGattCharacteristic alertLevel, batteryLevel, tx;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Turns on the BLE system feature, grants the scan and connect permissions and enables the
     * adapter.
     */
    static void phoneWithBle() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The tag as ConnectActivity saves it. */
    static void registered() {
        phoneWithBle();
        BLEPreferences pref = new BLEPreferences(app());
        pref.put(BLEPreferences.DEVICE_NAME, "Tag");
        pref.put(BLEPreferences.DEVICE_ADDRESS, ADDRESS);
        pref.put(BLEPreferences.REGISTER_WINK, true);
    }

    /**
     * The adapter gives back a device for this address, the one whose GATT connections gatt()
     * reads.
     */
    static BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    }

    /** Starts the service the app last asked for, as the system would. */
    static ServiceController<BLEService> startService() {
        // Takes the next service start the app asked for, so each start can be run only once.
        // Anything other than BLEService fails the test.
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null || !BLEService.class.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("BLEService was not started: " + intent);
        }
        // Creates the service and delivers one start command with flags 0 and start id 1.
        return Robolectric.buildService(BLEService.class, intent).create().startCommand(0, 1);
    }

    static BluetoothGatt gatt() {
        // The first GATT connection the app opened to the tag. It throws if the app has not
        // connected yet.
        return shadowOf(device()).getBluetoothGatts().get(0);
    }

    /** The tag comes in range: its services are there to find, and the link goes up. */
    static BluetoothGatt connectTag(int battery) {
        BluetoothGatt gatt = gatt();
        BluetoothGattService alert = new BluetoothGattService(BLEService.IMMEDIATE_ALERT_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        alertLevel = new BluetoothGattCharacteristic(BLEService.ALERT_LEVEL_CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        alert.addCharacteristic(alertLevel);
        BluetoothGattService batteryService = new BluetoothGattService(BLEService.BATTERY_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        batteryLevel = new BluetoothGattCharacteristic(BLEService.BATTERY_LEVEL_CHAR,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // The level is stored as one unsigned byte at offset 0. For example, 80 becomes the single
        // byte 80.
        batteryLevel.setValue(battery, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        batteryService.addCharacteristic(batteryLevel);
        uart = new BluetoothGattService(BLEService.UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        tx = new BluetoothGattCharacteristic(BLEService.UART_TX_CHAR,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The client configuration descriptor on tx is where the app writes to turn on UART
        // notifications.
        tx.addDescriptor(new BluetoothGattDescriptor(BLEService.CLIENT_CONFIG_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(tx);
        shadowOf(gatt).addDiscoverableService(alert);
        shadowOf(gatt).addDiscoverableService(batteryService);
        shadowOf(gatt).addDiscoverableService(uart);
        // Without this, the shadow would refuse the app's request for notifications on tx.
        shadowOf(gatt).allowCharacteristicNotification(tx);
        // Reports the link as up. idle then lets the app react, including service discovery,
        // before connectTag returns.
        shadowOf(gatt).notifyConnection(ADDRESS);
        idle();
        return gatt;
    }

    /** The tag sends key codes over its UART. */
    static void keys(int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Each int is cut to its low byte; for example, 0xFF becomes -1.
            value[i] = (byte) bytes[i];
        }
        tx.setValue(value);
        // Delivers the change through the callback the app gave when it connected, just as a
        // notification from the tag would arrive.
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), tx);
        idle();
    }

    static void rssi(int rssi) {
        shadowOf(gatt()).getGattCallback().onReadRemoteRssi(gatt(), rssi, BluetoothGatt.GATT_SUCCESS);
        idle();
    }

    static MainActivity.PrefsFragment prefs(MainActivity main) {
        // The settings fragment sits in the activity's content view.
        return (MainActivity.PrefsFragment) main.getFragmentManager().findFragmentById(android.R.id.content);
    }

    static Preference pref(MainActivity main, String key) {
        return prefs(main).findPreference(key);
    }

    static String summary(MainActivity main, String key) {
        CharSequence summary = pref(main, key).getSummary();
        // Gives null when the preference has no summary.
        return summary == null ? null : summary.toString();
    }

    /** A tap on the preference's row of the settings list. */
    static void click(MainActivity main, String key) {
        ListView list = (ListView) prefs(main).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity against the Preference object, so the key must belong
            // to a row that is shown in the list.
            if (list.getAdapter().getItem(i) == pref(main, key)) {
                // Clicks without a row view, at position i with id i.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    /** Types the text into the preference's dialog and presses OK. */
    static void edit(MainActivity main, String key, String text) {
        click(main, key);
        EditTextPreference pref = (EditTextPreference) pref(main, key);
        // click opened the dialog, which the line below needs when it calls getDialog().
        pref.getEditText().setText(text);
        ((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The last broadcast of this action the app sent. */
    static Intent last(String action) {
        // Scans every broadcast sent so far and keeps the last match, or null if there is none.
        Intent found = null;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    static int count(String action) {
        int count = 0;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    static void idle() {
        // Runs every task on the main looper that is due, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Moves the main looper clock forward, running delayed tasks as they come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
