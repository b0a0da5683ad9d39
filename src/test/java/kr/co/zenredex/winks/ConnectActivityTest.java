/*
 * Tests ConnectActivity, the screen that finds and registers a tag. One test feeds scan results to
 * the callback the activity registered and picks a row. It then checks the saved preferences and
 * follows the started MainActivity through service start and connection. The other tests cover a
 * tag that is already saved, Bluetooth turned off and a phone without Bluetooth LE. Host supplies
 * the adapter state, the tag device and the connection.
 */
package kr.co.zenredex.winks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

    @Test
    public void registersAPickedTagAndConnects() {
        Host.phoneWithBle();
        ConnectActivity activity = Robolectric.setupActivity(ConnectActivity.class);
        // The scan callback the activity registered while it was created; the results below go
        // straight into it.
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        BluetoothDevice tag = Host.device();
        shadowOf(tag).setName("Tag");
        shadowOf(tag).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("C0:FF:EE:00:00:02");
        // The tag is reported twice with different signal strengths, so the list must merge
        // repeats by device and keep two rows.
        scan.onLeScan(tag, -60, new byte[0]);
        scan.onLeScan(other, -70, new byte[0]);
        scan.onLeScan(tag, -61, new byte[0]);
        Host.idle();

        ListView list = (ListView) activity.findViewById(R.id.listView);
        // Without measure and layout, the list creates no child views, and getChildAt would return
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Tag", ((TextView) list.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
        assertEquals(Host.ADDRESS, ((TextView) list.getChildAt(0).findViewById(R.id.device_address)).getText().toString());
        // The second device has no name, so its row falls back to this text.
        assertEquals("Unknown device", ((TextView) list.getChildAt(1).findViewById(R.id.device_name)).getText().toString());

        // Picking the tag stops the scan, finishes the screen and saves its name, address, bond
        // state and registered flag.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertTrue(activity.isFinishing());
        BLEPreferences pref = new BLEPreferences(activity);
        assertEquals("Tag", pref.getValue(BLEPreferences.DEVICE_NAME, ""));
        assertEquals(Host.ADDRESS, pref.getValue(BLEPreferences.DEVICE_ADDRESS, ""));
        assertEquals(BluetoothDevice.BOND_BONDED, pref.getValue(BLEPreferences.DEVICE_PAIRING, 0));
        assertTrue(pref.getValue(BLEPreferences.REGISTER_WINK, false));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // This extra tells MainActivity to connect at once. Building the activity makes it ask for
        // BLEService, which startService then runs.
        assertTrue(next.getBooleanExtra(MainActivity.EXTRAS_STARTUP_CONNECT, false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Host.startService();
        Host.connectTag(80);
        assertTrue(((android.preference.SwitchPreference) Host.pref(main, "connect")).isChecked());
        assertEquals("Connected", Host.summary(main, "status"));
    }

    @Test
    public void aRegisteredTagGoesStraightToTheSettings() {
        Host.registered();
        ConnectActivity activity = Robolectric.setupActivity(ConnectActivity.class);
        // With a tag already saved, the screen finishes at once and starts only the settings
        // screen.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bluetoothOffOrMissing() {
        Host.phoneWithBle();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ConnectActivity activity = Robolectric.setupActivity(ConnectActivity.class);
        Intent enable = shadowOf(activity).getNextStartedActivity();
        // With the adapter off, the screen asks the user to turn it on and waits for the answer
        // rather than finishing.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        assertFalse(activity.isFinishing());
        // Refusing the request finishes the screen.
        shadowOf(activity).receiveResult(enable, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());

        // Taking away the Bluetooth LE feature makes a new screen finish at once and show this
        // toast.
        shadowOf(Host.app().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, false);
        ActivityController<ConnectActivity> noBle = Robolectric.buildActivity(ConnectActivity.class).setup();
        assertTrue(noBle.get().isFinishing());
        assertEquals("Bluetooth LE is not supported on this phone.", ShadowToast.getTextOfLatestToast());
    }
}
