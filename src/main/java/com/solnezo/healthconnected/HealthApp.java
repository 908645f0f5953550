/*
 * Starts the app process. It loads the "health" native library when the class loads, sets up the
 * Bluetooth manager, and passes screen size and install and storage paths to native code through
 * initApp. It also installs an exception handler, registers a screen-off receiver for kiosk
 * always-on mode, and sets push-notification defaults. Package-private methods, marked as JNI
 * callbacks, return build, platform, Bluetooth-name and IMEI data as strings or JSON text. State
 * shared across the process lives in statics: the application instance, which restoreHealthApp can
 * rebuild from a bare Context, and a lock-guarded list of pending notification JSON strings.
 */
package com.solnezo.healthconnected;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.dalnozo.bluetooth.BtMan;
import com.dalnozo.logger.Logger;
import com.dalnozo.logger.SpbExceptionHandler;
import com.dalnozo.logger.Utils;
import com.dalnozo.network.Network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthApp extends Application
{
   @Override
   public void onCreate()
   {
       Log.d("health", "com.solnezo.healthconnected.HealthApp.onCreate");
       super.onCreate();

       Logger.str("HealthApp.onCreate");

       ApplicationInfo  app    = this.getApplicationInfo();
       DisplayMetrics   screen = this.getResources().getDisplayMetrics();

       BtMan.init(this);

       // initApp is native and resolves only because the static block has already loaded the
       // library. It receives the screen size in pixels plus the APK, data and external storage
       // paths.
       initApp(this, screen.widthPixels, screen.heightPixels, app.publicSourceDir, app.dataDir, app.sourceDir, Utils.getExternalStorageDir(this));
       // install spb exception handler
       SpbExceptionHandler.installHandler();
       // The instance is assigned only after initApp and the handler install, so getInstance
       // returns null while those calls run.
       instance = this;
       registerKioskModeScreenOffReceiver();
       //set activity to open on push notification
       Network.m_activityToOpen = HealthActivity.class;
       //set default small icon drawable id for push notification
       int nIconId = getResources().getIdentifier("statusbar_icon", "drawable", this.getPackageName());
       // getIdentifier returns 0 when no "statusbar_icon" drawable exists. With a dedicated
       // status-bar icon, the app icon becomes the large icon. Without one, the app icon serves as
       // the small icon and no large icon is set.
       if(nIconId != 0)
       {
           Network.m_defaultLargeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
           Network.m_nDefaultSmallIconID = nIconId;
       }
       else
           Network.m_nDefaultSmallIconID = R.drawable.icon;

   }

// local JNI callbacks
    String GetDeviceID()        {   return "";  }
    /**
     * Joins versionName and versionCode with a dot, so name "2.3" with code 41 gives "2.3.41". If
     * the package lookup fails, the error is logged and "" is returned.
     */
    String GetBuildVersion()
    {
        String strVersionName = "";
        String packageName = this.getPackageName();

        PackageManager pm = this.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            int versionCode = pi.versionCode;
            String versionName = pi.versionName;

            strVersionName = versionName + "." + versionCode;

        } catch (Exception e) {
            Logger.err("GetBuildVersion()", e);
        }

        return strVersionName;

    }
    String GetPlatformVersion()
    {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Builds one JSON object from Build fields. If a JSONException occurs partway, the fields put
     * before it are still returned.
     */
    String GetPlatformInfoJSON()
    {
        JSONObject platformObject = new JSONObject();

        try {
            platformObject.put("board", android.os.Build.BOARD);
            platformObject.put("brand", android.os.Build.BRAND);
            platformObject.put("device", android.os.Build.DEVICE);
            platformObject.put("manufacturer", android.os.Build.MANUFACTURER);
            platformObject.put("model", android.os.Build.MODEL);
            platformObject.put("product", android.os.Build.PRODUCT);
            // The "serial" key carries Settings.Secure.ANDROID_ID, not a hardware serial number.
            String android_id = Settings.Secure.getString(this.getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            platformObject.put("serial", android_id);

            // SUPPORTED_ABIS exists from Lollipop on. Older releases report just the primary and
            // secondary ABI fields, in that order.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                JSONArray abisArray = new JSONArray(Arrays.asList(android.os.Build.SUPPORTED_ABIS));
                platformObject.put("abis", abisArray);
            }
            else
            {
                JSONArray abisArray = new JSONArray();
                abisArray.put(android.os.Build.CPU_ABI);
                abisArray.put(android.os.Build.CPU_ABI2);
                platformObject.put("abis", abisArray);
            }

            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null)
            {
                // Any exception from getName, such as a missing Bluetooth permission, is
                // swallowed, and the "bt_name" key is simply left out.
                try {
                    platformObject.put("bt_name", btAdapter.getName());
                }
                catch (Exception e)
                {
                }
            }

        } catch (JSONException e) {
            Logger.err("JSON error during GetPlatformInfoJSON()", e);
        }
        return platformObject.toString();
    }


    int GetPlatformVersionNumber()
    {
        return android.os.Build.VERSION.SDK_INT;
    }

    String GetDeviceModel()    {   return "";  }
    /**
     * Returns text like {"IMEI":{"0":"…","1":"…"}}, keyed by slot index. Below API 22 the branch
     * is skipped, so the inner object is empty.
     */
    String GetPlatformImei()
    {
        JSONObject platformObject = new JSONObject();
        HashMap<String,String> imeiMap = new HashMap();
        int simsNumber=0;

        try {
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            String imei;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                // On Marshmallow and later the slot count comes from getPhoneCount. On API 22 it
                // is the number of active subscriptions, and 0 when that list is null.
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    simsNumber=telephonyManager.getPhoneCount();
                }
                else {
                    List<SubscriptionInfo> subscriptionInfos = SubscriptionManager.from(this).getActiveSubscriptionInfoList();
                    if (subscriptionInfos == null) simsNumber=0;
                    else {
                        simsNumber=subscriptionInfos.size();
                    }
                }
                Logger.str("simsNumber = " + simsNumber);

                // A count of 0 falls back to the slot-less getDeviceId, stored under key "0".
                if(simsNumber>0) {
                    for (int i = 0; i < simsNumber; i++) {
                        imei=telephonyManager.getDeviceId(i);
                        Logger.str("imei = " + imei);
                        imeiMap.put(Integer.toString(i),imei);
                    }
                }
                else
                {
                    imei=telephonyManager.getDeviceId();
                    Logger.str("single imei = " + imei);
                    imeiMap.put("0",imei);
                }
            }

            platformObject.put("IMEI", new JSONObject(imeiMap));
        }
        catch (JSONException | SecurityException e) {
            Logger.err("Error during GetPlatformImei()", e);
        }
        return platformObject.toString();
    }

    /**
     * The single application object, set by onCreate and read by getInstance, restoreHealthApp and
     * the screen-off receiver.
     */
    private static HealthApp instance;
    private OnScreenOffReceiver onScreenOffReceiver;
    private PowerManager.WakeLock wakeupWakeLock;


    // Maintains a list of pending GCM notifications
    private static ArrayList<String>    pendingGCMNotifications = new ArrayList<String>();
	/**
	 * Hands out a copy made under the lock, so callers can iterate it while other threads add to
	 * or clear the list.
	 */
	public  static ArrayList<String>    getPendingGCMNotifications()
	{
        synchronized (pendingGCMNotifications)
        {
            return new ArrayList<String>(pendingGCMNotifications);
        }
    }

    /**
     * Every access to the list locks on the list object itself, so additions and clears from
     * different threads do not interleave.
     */
    public  static void                 addPendingGCMNotification(String json)
    {
        synchronized (pendingGCMNotifications)
        {
            pendingGCMNotifications.add(json);
        }
    }

    public  static void                 clearPendingGCMNotification()
    {
        synchronized (pendingGCMNotifications)
        {
            pendingGCMNotifications.clear();
        }
    }

    private void registerKioskModeScreenOffReceiver()
    {
        final IntentFilter screen_filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        onScreenOffReceiver = new OnScreenOffReceiver();
        registerReceiver(onScreenOffReceiver, screen_filter);
    }

    /**
     * Created lazily on first call and then reused. FULL_WAKE_LOCK combined with
     * ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired.
     */
    public PowerManager.WakeLock getWakeupWakeLock()
    {
        if (wakeupWakeLock == null)
        {
            PowerManager       pm = (PowerManager)getSystemService(POWER_SERVICE);
            wakeupWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                                            PowerManager.ACQUIRE_CAUSES_WAKEUP,  "wakeup");
        }
        return wakeupWakeLock;
    }

    private boolean areLocationServicesEnabled()
    {
        // Releases before Marshmallow report true without reading any setting. From Marshmallow
        // on, a missing LOCATION_MODE setting counts as disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            try
            {
                int locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);

                return locationMode != Settings.Secure.LOCATION_MODE_OFF;

            }
            catch (Settings.SettingNotFoundException e)
            {
                e.printStackTrace();
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * Checks every permission mapped to the code and returns true only if all are granted. An
     * empty list yields true, and after the first refusal the && skips further checks.
     */
    public boolean  hasPermission(int nPermissionCode)
    {
        String permissions[] = Utils.getPermissionsList(nPermissionCode);
        boolean success = true;

        for (String permission : permissions)
        {
            success = success && (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
        }

        return success;
    }

    /// Wakes the device up again when the screen goes off while kiosk always-on mode is active,
    /// by briefly acquiring a full wake lock that causes a wakeup
    private class OnScreenOffReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action is checked again, so only screen-off broadcasts can trigger a wakeup.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
            {
                // Both kiosk flags must be set. Kiosk mode without always-on lets the screen stay
                // off.
                if (HealthActivity.isKioskModeActive() && HealthActivity.isKioskAlwaysOnModeActive())
                {
                    Logger.str("KioskMode: OnScreenOffReceiver.onReceive(Intent.ACTION_SCREEN_OFF), waking device up...");
                    // Uses the static instance rather than the broadcast's context, because the
                    // wake lock is owned by HealthApp.
                    wakeUpDevice(HealthApp.getInstance());
                }
            }
        }

        private void wakeUpDevice(HealthApp context)
        {
            // Releasing a hold left from before lets the acquire/release pair below act as a
            // momentary wakeup rather than keeping the screen on.
            PowerManager.WakeLock wakeLock = context.getWakeupWakeLock();
            if (wakeLock.isHeld())
            {
                wakeLock.release();
            }

            // Acquiring with ACQUIRE_CAUSES_WAKEUP turns the screen on. Releasing at once then
            // lets the normal screen timeout apply again.
            wakeLock.acquire();
            wakeLock.release();
        }
    }

    /**
     * Returns null until onCreate or restoreHealthApp has completed.
     */
    public static HealthApp getInstance()
    {
        return instance;
    }

    // The native library is loaded when the class is loaded, so it is also
    // available when restoreHealthApp() is used instead of the normal startup
    static
    {
        Log.d("health", "com.solnezo.healthconnected.HealthApp.static");
        System.loadLibrary("health");
    }


    /**
     * Does nothing if an instance already exists. Otherwise it builds a HealthApp, attaches the
     * given context as its base and runs onCreate by hand, and that sets the instance and repeats
     * the full startup.
     */
    public static void restoreHealthApp(Context context)
    {
        Log.d("health", "com.solnezo.healthconnected.HealthApp.restoreHealthApp");
        if (instance == null)
        {
            // Restore health application context
            // -----------------------------------
            Log.d("health", "com.solnezo.healthconnected.HealthApp.onCreate: instance is null");
            HealthApp app = new HealthApp();
            app.attachBaseContext(context);
            app.onCreate();
        }
    }

    // forward declarations
    @SuppressWarnings("JniMissingFunction")
    private static native  void initApp(Object app_object, int screen_w, int screen_h,
                                        String publicSourceDir, String dataDir, String sourceDir, String external_storage);
    /**
     * Implemented in the loaded native library and callable only after the static block has run.
     */
    @SuppressWarnings("JniMissingFunction")
    static native boolean isRetail();
}
