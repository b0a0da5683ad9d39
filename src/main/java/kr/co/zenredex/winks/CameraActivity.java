/*
 * Full-screen activity that hosts a CameraFragment and drives it from broadcasts sent by the BLE
 * service. onCreate reads the saved camera id, onResume adds the fragment and registers the
 * receiver, and onPause undoes both and finishes, so each visit runs in a fresh instance. A data
 * broadcast carrying one of three exact strings triggers a focused capture, a stop broadcast plus
 * finish, or an activation broadcast. Switching cameras toggles the id, saves it and restarts the
 * activity so the new instance reads it in onCreate.
 */
package kr.co.zenredex.winks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;

public class CameraActivity extends FragmentActivity
{
    private static final String TAG = CameraActivity.class.getSimpleName();

    private static final String CAMERA_ID = "kr.co.zenredex.winks.CAMERA_ID";
    /**
     * The switch callback only produces 0 or 1, but a different stored value is passed to the
     * fragment unchanged.
     */
    private int mCameraId = 0;
    private Fragment mFragment;
    private BLEPreferences mPref;
    private Handler mHandler;
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        //  Hide the status bar
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        // Setup the title bar
        getActionBar().setTitle(R.string.app_name);

        // No title bar
        getActionBar().hide();

        mContext = getBaseContext();
        mHandler = new Handler();
        mPref = new BLEPreferences(mContext);
        // Read once per instance; a camera switch writes the new id and restarts the activity
        // instead of updating a live fragment.
        mCameraId = mPref.getValue(BLEPreferences.CAMERA_ID, 0);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        openCameraFragment();
        // Registered after openCameraFragment has assigned mFragment, so data broadcasts normally
        // find it set.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onPause()
    {
        // Unregistered first so no broadcast reaches the receiver after the fragment reference is
        // cleared below.
        unregisterReceiver(mGattUpdateReceiver);
        removeCameraFragment();
        super.onPause();
        // Finishing on every pause means the activity is never resumed from the background; the
        // next launch goes through onCreate and reads the saved camera id again.
        finish();
    }

    protected Fragment createFragment()
    {
        return new CameraFragment();
    }

    private void openCameraFragment()
    {
        Log.d(TAG, "openCameraFragment");
        FragmentManager fm = getSupportFragmentManager();
        // If the manager already holds a fragment in the container, that fragment is reused as it
        // is and is not given the camera id or callback again.
        mFragment = fm.findFragmentById(R.id.fragmentContainer);

        if (mFragment == null) {
            mFragment = createFragment();
            ((CameraFragment) mFragment).setCameraId(mCameraId);
            ((CameraFragment) mFragment).setCallback(mCameraFragmentCb);
            // commit() schedules the transaction rather than running it at once, while mFragment
            // is already set.
            fm.beginTransaction().add(R.id.fragmentContainer, mFragment)
                    .commit();
        }
    }
    private void removeCameraFragment()
    {
        Log.d(TAG, "removeCameraFragment");
        if (mFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().remove(mFragment).commit();
            // Cleared so the receiver's null checks skip any broadcast that arrives after removal.
            mFragment = null;
        }
    }


    public interface CameraFragmentCallback {
        void onSwitchCamera();
    }

    private CameraFragmentCallback mCameraFragmentCb = new CameraFragmentCallback() {
        @Override
        public void onSwitchCamera() {
            // 0 becomes 1; 1, or any other value, becomes 0.
            mCameraId = (mCameraId == 0) ? 1 : 0;
            mPref.put(BLEPreferences.CAMERA_ID, mCameraId);
            // Re-create an activity with the new camera ID
            Intent restartIntent = new Intent(getBaseContext(), CameraActivity.class);
            // The new instance reads CAMERA_ID in onCreate, so the value must already be saved;
            // put uses commit(), which writes synchronously before returning.
            finish();
            startActivity(restartIntent);
        }
    };

    //
    // The receiver for the BLE service
    //
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, "Rx:" + action);
            if ("kr.co.zenredex.winks.ACTION_GATT_CONNECTED".equals(action)) {

            } else if ("kr.co.zenredex.winks.ACTION_GATT_DISCONNECTED".equals(action)) {

            } else if ("kr.co.zenredex.winks.ACTION_DATA_AVAILABLE".equals(action)) {
                // Received key code as hex string
                String strRx = intent.getStringExtra("kr.co.zenredex.winks.EXTRA_STRING");
                // An exact match that includes the trailing space; a string without that space
                // matches none of the three branches.
                if (mFragment != null && strRx != null && strRx.equals("FF 33 BB ")) {
                    // The capture is posted to mHandler, created in onCreate on the activity's
                    // thread, so it runs after this onReceive returns.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((CameraFragment) mFragment).focusAndTakePicture();
                        }
                    });
                } else if (mFragment != null && strRx != null && strRx.equals("FF 00 11 ")) {
                    // Notify that the camera is stopped
                    Intent broadcastIntent = new Intent("kr.co.zenredex.winks.SERVICE_CAMERA_STOP");
                    // The stop broadcast is sent before finishing; the following onPause
                    // unregisters this receiver and removes the fragment.
                    sendBroadcast(broadcastIntent);
                    finish();
                } else if (mFragment != null && strRx != null && strRx.equals("FF 55 99 ")) {
                    // Notify that the camera is activated
                    Intent broadcastIntent = new Intent("kr.co.zenredex.winks.SERVICE_CAMERA_ACTIVATED");
                    // Unlike the stop case, the activity stays open.
                    sendBroadcast(broadcastIntent);
                }
            }
        }
    };

    /**
     * Only these three actions reach the receiver, and the connected and disconnected branches
     * take no action.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("kr.co.zenredex.winks.ACTION_GATT_CONNECTED");
        intentFilter.addAction("kr.co.zenredex.winks.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("kr.co.zenredex.winks.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }
}
