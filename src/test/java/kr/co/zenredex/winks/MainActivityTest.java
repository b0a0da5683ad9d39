/*
 * Tests the settings screen for a registered tag. It covers the summaries shown while
 * disconnected, saving the phone number and message, the rows that open the picture viewer, the
 * camera and the location screen, and deleting the tag. setUp saves the tag through
 * Host.registered and opens MainActivity. Each test then taps rows through Host and checks the
 * started activities, broadcasts and saved preferences.
 */
package kr.co.zenredex.winks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;

    @Before
    public void setUp() {
        Host.registered();
        main = Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void showsTheTagAndSavesPhoneAndMessage() {
        // Disconnected, the tag rows show name and address, a battery percentage and a disabled
        // find and RSSI.
        assertEquals("Tag (" + Host.ADDRESS + ")", Host.summary(main, "device"));
        assertEquals("Disconnected", Host.summary(main, "status"));
        assertTrue(Host.summary(main, "battery").endsWith(" %"));
        assertFalse(Host.pref(main, "findTag").isEnabled());
        assertFalse(Host.pref(main, "rssi").isEnabled());

        // Each edit goes through the preference dialog and saves its text under the preference's
        // own key. A second screen shows the saved message again.
        Host.edit(main, "phone", "01012345678");
        Host.edit(main, "message", "Lost my keys");
        assertEquals("01012345678", Host.summary(main, "phone"));
        BLEPreferences pref = new BLEPreferences(main);
        assertEquals("01012345678", pref.getValue("phone", ""));
        assertEquals("Lost my keys", pref.getValue("message", ""));

        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Lost my keys", Host.summary(again, "message"));
    }

    @Test
    public void picturesOpenTheImageViewer() {
        Host.click(main, "pictures");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The pictures row opens a view intent on the external image store.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, intent.getData());
    }

    @Test
    public void cameraAndLocationOpenTheirScreens() {
        Host.click(main, "camera");
        assertEquals(CameraActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Opening the camera screen also broadcasts the camera-start action.
        assertEquals(BLEService.SERVICE_CAMERA_START, Host.last(BLEService.SERVICE_CAMERA_START).getAction());
        Host.click(main, "location");
        assertEquals(LocationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletingTheTagGoesBackToTheLauncher() {
        // A bonded tag lets the test check that deleting removes the bond.
        shadowOf(Host.device()).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(Host.device()).setCreatedBond(true);
        Host.click(main, "delete");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete the tag", shadowOf(dialog).getMessage().toString());
        // Confirming finishes the screen, starts ConnectActivity, removes the bond, stops
        // BLEService, clears the registered flag and overwrites the saved address with the zero
        // address.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        assertTrue(main.isFinishing());
        assertEquals(ConnectActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(BluetoothDevice.BOND_NONE, Host.device().getBondState());
        assertEquals(BLEService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        BLEPreferences pref = new BLEPreferences(main);
        assertFalse(pref.getValue(BLEPreferences.REGISTER_WINK, true));
        assertEquals("00:00:00:00:00:00", pref.getValue(BLEPreferences.DEVICE_ADDRESS, ""));

        // With no tag registered, the launcher stays open and starts a scan.
        ConnectActivity launcher = Robolectric.setupActivity(ConnectActivity.class);
        assertFalse(launcher.isFinishing());
        assertNotNull(shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback());
    }
}
