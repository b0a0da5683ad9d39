/*
 * Wraps one named SharedPreferences file with typed put and getValue overloads, keyed by the
 * public key constants. Every put opens an editor, writes one value, commits synchronously and
 * logs the commit result. Every getValue returns the stored value, or the caller's default when
 * the key is absent or holds another type. The context lives in a static field that each
 * constructor call overwrites, so all instances read and write through the context given most
 * recently.
 */
package kr.co.zenredex.winks;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class BLEPreferences {

    private static final String TAG = BLEPreferences.class.getSimpleName();
    private static final String PREF_NAME = "winkPrefs";

    public static final String DEVICE_PAIRING   = "DEVICE_PAIRING";
    public static final String DEVICE_NAME      = "PREF_DEVICE_NAME";
    public static final String DEVICE_ADDRESS   = "PREF_DEVICE_ADDRESS";
    public static final String DISTANCE_RSSI_ALARM   = "PREF_DISTANCE_RSSI_ALRAM";
    public static final String DISTANCE_RSSI    = "PREF_DISTANCE_RSSI";
    public static final String LINK_LOSS        = "PREF_LINK_LOSS";
    public static final String LAUNCH_APP       = "PREF_LAUNCH_APP";
    public static final String CAMERA_ID        = "PREF_CAMERA_ID";
    public static final String DEVICE_CLIENT_CONNECT    = "DEVICE_CLIENT_CONNECT";
    public static final String DEVICE_SERVER_CONNECT    = "DEVICE_SERVER_CONNECT";
    public static final String BOOT_CONNECT     = "BOOT_CONNECT";
    public static final String REGISTER_WINK    = "REGISTER_WINK";
    public static final String ACTIVE_SERVICE   = "ACTIVE_SERVICE";
    public static final String LOCATION_MODE        = "PREF_LOCATION_MODE";
    public static final String LOCATION_POSITION    = "PREF_LOCATION_POSITION";

    /**
     * Static, so it is shared by every instance rather than owned by one.
     */
    static Context mContext;

    public BLEPreferences(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Looked up on every call rather than cached; MODE_MULTI_PROCESS asks the platform to reload
     * the file when another process may have written it.
     */
    private SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
    }

    public void put(String key, String value) {
        SharedPreferences pref = getSharedPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        // commit() writes on the calling thread and returns whether the write reached storage; the
        // result is only logged, so a failed write is invisible to the caller.
        Boolean ret = editor.commit();
        Log.d(TAG, String.format("put %s:%s %b", key, value, ret));
    }

    public void put(String key, int value) {
        SharedPreferences pref = getSharedPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        Boolean ret = editor.commit();
        Log.d(TAG, String.format("put %s:%d %b", key, value, ret));
    }

    public void put(String key, boolean value) {
        SharedPreferences pref = getSharedPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        Boolean ret = editor.commit();
        Log.d(TAG, String.format("put %s:%b %b", key, value, ret));
    }

    /**
     * If the key holds a value of another type, getString throws ClassCastException; it is caught
     * and defValue returned, so a key stored with put(key, 5) read here yields defValue.
     */
    public String getValue(String key, String defValue) {
        SharedPreferences pref = getSharedPreferences();
        String ret = defValue;
        try {
            ret = pref.getString(key, defValue);
        } catch (Exception e) {
            Log.e(TAG, "Error getString");
        }
        return ret;
    }

    /**
     * Same fallback as the String overload: a key holding a String or boolean returns defValue
     * instead of throwing.
     */
    public int getValue(String key, int defValue) {
        SharedPreferences pref = getSharedPreferences();
        int ret = defValue;
        try {
            ret = pref.getInt(key, defValue);
        } catch (Exception e) {
            Log.e(TAG, "Error getInt");
        }
        return ret;
    }

    public boolean getValue(String key, boolean defValue) {
        SharedPreferences pref = getSharedPreferences();
        boolean ret = defValue;
        try {
            ret = pref.getBoolean(key, defValue);
        } catch (Exception e) {
            Log.e(TAG, "Error getBoolean");
        }
        return ret;
    }
}
