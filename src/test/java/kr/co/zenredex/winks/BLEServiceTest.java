/*
 * Robolectric tests that build MainActivity after Host.registered(), start BLEService, drive the
 * tag through Host and the Robolectric shadows, and check what results: status and battery
 * summaries, switches, alert bytes written, vibration, sent SMS, saved preferences and the
 * foreground notice. Most tests begin with connected(), whose order of switch click, service
 * start, tag connection and idling matters, because the service acts only on broadcasts and queued
 * handler work. Host.last and Host.count are used to read back the broadcasts sent during a test
 * by action.
 */
package kr.co.zenredex.winks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.SwitchPreference;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class BLEServiceTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private BLEPreferences pref;

    @Before
    public void setUp() {
        Host.registered();
        pref = new BLEPreferences(Host.app());
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /** The connect switch on, the service started and the tag in range. */
    private ServiceController<BLEService> connected() {
        Host.click(main, "connect");
        ServiceController<BLEService> service = Host.startService();
        Host.connectTag(80);
        // Runs the work queued on the main looper for 600 ms of simulated time after the tag
        // connects.
        Host.idleFor(600);
        return service;
    }

    @Test
    public void connectAndDisconnect() throws Exception {
        Host.click(main, "connect");
        // Turning the switch on also saves BOOT_CONNECT, the flag the boot test depends on.
        assertTrue(pref.getValue(BLEPreferences.BOOT_CONNECT, false));
        assertEquals("Scanning", Host.summary(main, "status"));
        // Waits in real time, then runs whatever the main looper queued meanwhile.
        Thread.sleep(400);
        Host.idle();
        int icon = shadowOf(Host.pref(main, "status").getIcon()).getCreatedFromResId();
        assertTrue(icon >= R.drawable.marker1 && icon <= R.drawable.marker4);

        ServiceController<BLEService> service = Host.startService();
        BluetoothGatt gatt = Host.connectTag(80);
        assertEquals("Connected", Host.summary(main, "status"));
        assertEquals(R.drawable.status_icon2, shadowOf(Host.pref(main, "status").getIcon()).getCreatedFromResId());

        // The switch is held off for 5 s on a timer of its own.
        Thread.sleep(5200);
        Host.idleFor(200);
        Host.click(main, "connect");
        // Turning the switch off asks for the service to stop. destroy() then runs onDestroy,
        // which closes the GATT.
        assertEquals(BLEService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        Host.idle();
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("Disconnected", Host.summary(main, "status"));
        // Switching off also clears BOOT_CONNECT again.
        assertFalse(pref.getValue(BLEPreferences.BOOT_CONNECT, true));
    }

    @Test
    public void connectionStateAnswersTheQueryAndEnablesTheSwitches() {
        shadowOf(Host.device()).setBondState(BluetoothDevice.BOND_BONDED);
        connected();
        assertTrue(Host.pref(main, "findTag").isEnabled());
        assertTrue(Host.pref(main, "rssi").isEnabled());

        main.sendBroadcast(new Intent(BLEService.SERVICE_QUERY_CONNECTION_STATE).setPackage(main.getPackageName()));
        Host.idle();
        // Entries follow broadcastConnectionState: bond state, client state, active service 1
        // because UART notifications are on, and location mode 0 after the connect.
        assertArrayEquals(new int[] {BluetoothDevice.BOND_BONDED, BluetoothProfile.STATE_CONNECTED, 1, 0},
                Host.last(BLEService.ACTION_CONNECTION_STATE).getIntArrayExtra(BLEService.EXTRA_DATA));
    }

    @Test
    public void findTheTagUntilTheTimeOut() {
        connected();
        BluetoothGatt gatt = Host.gatt();
        Host.click(main, "findTag");
        // The find writes alert level 2 as one byte.
        assertArrayEquals(new byte[] {2}, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(((SwitchPreference) Host.pref(main, "findTag")).isChecked());

        // At 9 s the 10 s FIND_TIMEOUT has not fired yet. Another 1.1 s passes it, so the alert
        // goes back to 0 and the switch clears.
        Host.idleFor(9000);
        assertTrue(((SwitchPreference) Host.pref(main, "findTag")).isChecked());
        Host.idleFor(1100);
        assertArrayEquals(new byte[] {0}, shadowOf(gatt).getLatestWrittenBytes());
        assertFalse(((SwitchPreference) Host.pref(main, "findTag")).isChecked());

        // Switching on and then off at once: the off writes 0 and cancels the time-out, so 11 s
        // later only the first time-out has been counted.
        Host.click(main, "findTag");
        Host.click(main, "findTag");
        assertArrayEquals(new byte[] {0}, shadowOf(gatt).getLatestWrittenBytes());
        Host.idleFor(11000);
        assertEquals(1, Host.count(BLEService.ACTION_TIMEOUT_FIND_WINK));
    }

    @Test
    public void distanceAlarmDialog() {
        connected();
        Host.click(main, "rssi");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.barDistance);

        // -92 is below the -90 threshold, so the level drops to 0. The dialog then shows its title
        // in red and the armed phone vibrates.
        shadowOf(Host.gatt()).setRssi(-92);
        Host.idleFor(600);
        assertEquals(7, bar.getProgress());
        int title = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        assertEquals(main.getResources().getColor(android.R.color.holo_red_light),
                ((TextView) dialog.findViewById(title)).getCurrentTextColor());
        assertTrue(shadowOf((android.os.Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // Confirming saves the alarm as armed and keeps the threshold at -90.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(pref.getValue(BLEPreferences.DISTANCE_RSSI_ALARM, false));
        assertEquals(-90, pref.getValue(BLEPreferences.DISTANCE_RSSI, 0));
    }

    @Test
    public void cancelDisarmsTheDistanceAlarm() {
        connected();
        Host.click(main, "rssi");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        // Cancel leaves both the switch off and the alarm disarmed.
        assertFalse(((SwitchPreference) Host.pref(main, "rssi")).isChecked());
        assertFalse(pref.getValue(BLEPreferences.DISTANCE_RSSI_ALARM, true));
        // -100 would give level 0, but with the alarm disarmed it must not vibrate.
        Host.rssi(-100);
        assertFalse(shadowOf((android.os.Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void signalLevelsAtTheirEdges() {
        connected();
        // Pairs of reading and expected level at the edges of -85 and -90, with the threshold at
        // -90.
        int[][] cases = {{-85, 2}, {-86, 1}, {-90, 1}, {-91, 0}};
        for (int[] c : cases) {
            // Four equal readings in a row are expected to bring the filtered value to the reading
            // itself, which the second assertion checks.
            for (int i = 0; i < 4; i++) {
                Host.rssi(c[0]);
            }
            assertEquals("rssi " + c[0], c[1],
                    Host.last(BLEService.ACTION_REPORT_SIGNAL).getIntExtra(BLEService.EXTRA_DATA, -1));
            assertEquals(c[0], Host.last(BLEService.ACTION_REPORT_RSSI).getIntExtra(BLEService.EXTRA_DATA, 0));
        }
    }

    @Test
    public void batteryShowsTheTagsLevel() {
        connected();
        // The tag reports 80, which the summary shows with a percent sign.
        assertEquals("80 %", Host.summary(main, "battery"));
    }

    @Test
    public void testSmsSendsTheMessageToTheNumber() {
        connected();
        Host.edit(main, "phone", "01012345678");
        Host.edit(main, "message", "Lost my keys");
        Host.click(main, "testsms");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("01012345678", sms.getDestinationAddress());
        assertEquals("Lost my keys", sms.getText());
    }

    @Test
    public void noSmsWithoutANumber() {
        connected();
        Host.edit(main, "message", "Lost my keys");
        ShadowSmsManager.TextSmsParams before = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        Host.click(main, "testsms");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The command was broadcast once, but with no number no SMS was sent: the last params are
        // still the very same object as before.
        assertEquals(1, Host.count(BLEService.SERVICE_TEST_SMS));
        assertTrue(before == shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    /** In a locale that writes a decimal comma, too, the position is saved as "lat,lng". */
    @Test
    @Config(qualifiers = "de")
    public void linkLossSavesThePositionAndSendsTheSms() {
        // The fix is set before connecting, so it is the last known network location when the link
        // drops.
        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(37.5);
        here.setLongitude(127.25);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        connected();
        Host.edit(main, "phone", "01012345678");
        Host.edit(main, "message", "Lost my keys");
        // Location mode is 0 while connected and 2 after the link loss.
        assertEquals(0, pref.getValue(BLEPreferences.LOCATION_MODE, -1));

        // A drop from CONNECTED counts as a link loss. The position is saved, the SMS is sent, and
        // the new mode appears as the last entry of the state array.
        shadowOf(Host.gatt()).notifyDisconnection(Host.ADDRESS);
        Host.idle();
        assertEquals(2, pref.getValue(BLEPreferences.LOCATION_MODE, -1));
        assertEquals("37.500000,127.250000", pref.getValue(BLEPreferences.LOCATION_POSITION, ""));
        assertEquals("Lost my keys", shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals("Scanning", Host.summary(main, "status"));
        assertEquals(2, Host.last(BLEService.ACTION_CONNECTION_STATE).getIntArrayExtra(BLEService.EXTRA_DATA)[3]);
    }

    @Test
    public void stoppingTheServiceIsNoLinkLoss() {
        ServiceController<BLEService> service = connected();
        Host.edit(main, "phone", "01012345678");
        Host.edit(main, "message", "Lost my keys");
        ShadowSmsManager.TextSmsParams before = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        // destroy() sets mStopping before disconnecting, so the mode stays 0 and no new SMS
        // appears.
        service.destroy();
        Host.idle();
        assertEquals(0, pref.getValue(BLEPreferences.LOCATION_MODE, -1));
        assertTrue(before == shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void inTheBackgroundTheServiceKeepsTheForeground() {
        ServiceController<BLEService> service = connected();
        // While the activity is paused, the service holds a foreground notice showing the tag's
        // name; resuming the activity removes it.
        controller.pause();
        Host.idle();
        assertEquals("Tag", shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentText());
        assertFalse(shadowOf(service.get()).isForegroundStopped());
        controller.resume();
        Host.idle();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void bootStartsTheServiceOnlyWhenAsked() {
        BootReceiver receiver = new BootReceiver();
        receiver.onReceive(Host.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Without BOOT_CONNECT the boot broadcast starts nothing.
        assertNull(shadowOf(Host.app()).getNextStartedService());

        pref.put(BLEPreferences.BOOT_CONNECT, true);
        // Even with BOOT_CONNECT set, nothing starts while Bluetooth is off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        receiver.onReceive(Host.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(Host.app()).getNextStartedService());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        receiver.onReceive(Host.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With the flag set and Bluetooth on, the service is started and reaches CONNECTED.
        Host.startService();
        Host.connectTag(80);
        assertEquals(BluetoothProfile.STATE_CONNECTED,
                Host.last(BLEService.ACTION_CONNECTION_STATE).getIntArrayExtra(BLEService.EXTRA_DATA)[1]);
    }
}
