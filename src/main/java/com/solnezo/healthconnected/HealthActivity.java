/*
 * Hosts a layout-engine view whose logic lives in a native library loaded with the class, and
 * forwards platform events to static native methods. onCreate sets up the view, the picker
 * modules, the NFC foreground-dispatch settings and a USB-permission receiver, then handles the
 * launching intent. onResume starts and binds HealthService and enables NFC dispatch. onPause
 * slows the service timer and disables dispatch, and onDestroy unbinds and unregisters. Launch and
 * later intents pass through handleIntent, and permission, location-settings and USB answers
 * return to native through the callbacks declared at the end, while kiosk state read from native
 * blocks volume keys and closes system dialogs.
 */
package com.solnezo.healthconnected;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.norvolin.alarm.Alarm;
import com.norvolin.layoutengine.LayoutEngineActivity;
import com.norvolin.layoutengine.LayoutEngineView;
import com.dalnozo.GoogleFit.GoogleFitController;
import com.dalnozo.SmartLock.SmartLock;
import com.dalnozo.barcode.Barcode;
import com.dalnozo.barcodescanner.BarcodeScanner;
import com.dalnozo.bluetooth.BtMan;
import com.dalnozo.contactpicker.ContactPicker;
import com.dalnozo.imagepicker.ImagePicker;
import com.dalnozo.logger.HealthBroadcastEvents;
import com.dalnozo.logger.Logger;
import com.dalnozo.logger.SpbExceptionHandler;
import com.dalnozo.logger.Utils;
import com.dalnozo.network.Network;
import com.dalnozo.nfc.NFCManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HealthActivity extends LayoutEngineActivity
                implements GoogleApiClient.ConnectionCallbacks,
                ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Holds the text so that showToast can post the toast through runOnUiThread, which lets
     * callers on any thread show one.
     */
    class ToastShower implements Runnable {
        public ToastShower(String p_strText)
        {
            m_strText = p_strText;
        }

        @Override
        public void run() {
            Toast.makeText(HealthActivity.this, m_strText, Toast.LENGTH_LONG).show();
        }

        final String m_strText;
    }

    // used to request Play Services if we are installed from Google Play Store
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Passed to startResolutionForResult; onActivityResult matches this code to report the
     * location-settings answer to native.
     */
    private static final int LOCATION_SERVICES_RESOLUTION_REQUEST = 9001;

    /**
     * Built lazily on the first requestLocationServices call and reused on later calls.
     */
    private GoogleApiClient m_googleApiClient = null;

    /**
     * mHealthService stays null until onServiceConnected runs, so code checks it together with
     * mbHealthServiceBound before using it.
     */
    private HealthService mHealthService;
    private boolean mbHealthServiceBound = false;

    /**
     * These four fields are set once in onCreate, only when the adapter is enabled at that moment;
     * onResume and onPause read them.
     */
    private boolean m_bIsNFCon = false;
    private PendingIntent m_PendingIntent;
    private IntentFilter [] m_Filters;
    private String [][] m_TechLists;

    /**
     * The same action names both the broadcast PendingIntent and the receiver's filter, so the two
     * must stay equal or permission answers are never received.
     */
    private static final String ACTION_USB_PERMISSION = "com.solnezo.healthconnected.USB_PERMISSION";

    /**
     * Also marks that mUsbReceiver is registered: onDestroy unregisters only while this is
     * non-null.
     */
    private PendingIntent mUsbPermissionIntent;

    /**
     * Loads the library before any native method of this class can run, including
     * GetNativeCallback in onCreate.
     */
    static
    {
        Log.d("health", "com.solnezo.healthconnected.HealthActivity.static");
        System.loadLibrary("health");
    }

    /**
     * onPause consults this before switching HealthService to the suspended tick interval.
     */
    @Override
    protected boolean isPauseTimersOnDeactivate()
    {
        // Pause timers unless a Bluetooth activity is running
        return !BtMan.isAnyActivity();
    }

    /**
     * Asks the package manager whether the named permission is granted to this package; onCreate
     * uses it for NFC.
     */
    private boolean CheckPermission(String strPermission)
    {
        int nPermission = getApplicationContext().getPackageManager().checkPermission(
            strPermission,
            getApplicationContext().getPackageName());

        return (nPermission == android.content.pm.PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Key codes swallowed by dispatchKeyEvent while kiosk mode is active; contains() boxes the int
     * key code to Integer, so the equals test matches these entries.
     */
    private final List<Integer> blockedKeys = new ArrayList<>(Arrays.asList(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("health", "com.solnezo.healthconnected.HealthActivity.onCreate");
        // The theme is set before super.onCreate so that it applies when the window is created.
        setTheme(R.style.MainTheme);
        super.onCreate(savedInstanceState);

        Alarm.m_strPackageName = "com.solnezo.healthconnected";
        Alarm.m_strActivityClassName = "HealthActivity";

        if (!(this.getApplication() instanceof HealthApp)) {
            Log.d("health", "HealthActivity.onCreate: !(getApplication() instanceof HealthApp)");
            HealthApp.restoreHealthApp(this.getApplication());
            Toast.makeText(this, "Application was recently restored from backup. Restoring...", Toast.LENGTH_LONG).show();
        }

        // Static field in Network set to this activity's class on each creation.
        Network.m_activityToOpen = this.getClass();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.main_screen);
        // m_view is null if the layout has no view with this id; the native callback is then
        // fetched but not attached.
        m_view = (LayoutEngineView)findViewById(R.id.main);

        m_nNativePtr = GetNativeCallback();
        if (m_view != null) {
            m_view.setNativeCallback(m_nNativePtr);
        }

        BarcodeScanner.init(this);
        Barcode.init(this);
        ImagePicker.init(this);
        ContactPicker.init(this);

        // Needs both the permission and the hardware feature; the adapter must also be enabled
        // now, or m_bIsNFCon stays false and this instance never enables dispatch, even if NFC is
        // switched on later.
        boolean bHasNfc = CheckPermission("android.permission.NFC") && this.getPackageManager().hasSystemFeature("android.hardware.nfc");
        Logger.str("Activity.onCreate: nfc exists and we have permission? " + bHasNfc);
        if (bHasNfc) {
            final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            boolean bNfcAdapter = nfcAdapter != null && nfcAdapter.isEnabled();
            Logger.str("Activity.onCreate: nfc adapter available? " + bNfcAdapter);
            if (bNfcAdapter) {
                m_bIsNFCon = true;
                // With FLAG_ACTIVITY_SINGLE_TOP, a tag intent reaches the running instance through
                // onNewIntent instead of starting a new one while this activity is on top.
                Intent intent = new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                m_PendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
                IntentFilter intentFilter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
                intentFilter.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
                intentFilter.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
                m_Filters = new IntentFilter[]{intentFilter};
                // Restricts TECH_DISCOVERED matches to NfcF tags.
                m_TechLists = new String[][]{{NfcF.class.getName()}};
            }
        }

        SpbExceptionHandler.installHandler(this);

        HealthApp.clearPendingGCMNotification();

        // Kiosk state comes from native; applying it here restores the window flags when the
        // activity is recreated.
        if (isKioskModeActive()) {
            onKioskModeChanged(true, isKioskAlwaysOnModeActive());
        }

        // requestUsbPermission later rebuilds an equal PendingIntent (same action, request code
        // 0), so the answer still reaches the receiver registered here.
        mUsbPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter usbFilter = new IntentFilter(ACTION_USB_PERMISSION);
        registerReceiver(mUsbReceiver, usbFilter);

        // The launching intent is handled last, after the view, pickers and receivers are set up.
        handleIntent(getIntent());
    }

    /**
     * Called from onCreate and onNewIntent. A "data" extra is forwarded first, then at most one of
     * the notification and shared-PDF branches runs, chosen by the action.
     */
    void handleIntent(Intent intent){
        if (intent == null){
            return;
        }

        String param = intent.getStringExtra("data");
        if (param != null) {
            onExternalParam(param);
        }

        if (HealthBroadcastEvents.NOTIFICATION_ACTION.equals(intent.getAction())) {
            // A missing ACTION_ID extra reaches native as 0.
            onNotificationAction(
                    intent.getIntExtra("com.dalnozo.health.extra.healthservice.ACTION_ID", 0),
                    intent.getStringExtra("com.dalnozo.health.extra.healthservice.NOTIFICATION_JSON"));
        }else if(Intent.ACTION_SEND.equals(intent.getAction()) && "application/pdf".equals(intent.getType())){
            Uri pdf_uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (pdf_uri!= null) {
                Logger.str("Pdf file received. uri: " + pdf_uri);
                // The sender's URI is no local path: its data is read through the content resolver
                // into this app's cache, and native gets that copy. A file URI may not name a file
                // of this app.
                File pdfFile = new File(getCacheDir(), "shared.pdf");
                try {
                    // The canonical path ends with a separator, so "/data/data/app/x" matches a
                    // data dir "/data/data/app" while "/data/data/appx/x" does not; canonical
                    // paths also resolve ".." and symlinks before the prefix test.
                    String strDataDir = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
                    // Only file URIs are tested; content URIs go straight to the resolver. A
                    // rejected URI throws, lands in the catch below and is logged.
                    if (ContentResolver.SCHEME_FILE.equals(pdf_uri.getScheme()) && new File(pdf_uri.getPath()).getCanonicalPath().startsWith(strDataDir))
                        throw new SecurityException("file of this app: " + pdf_uri);
                    // Both streams close at the end of the block; the copy goes in 8192-byte
                    // chunks and overwrites shared.pdf, so each share replaces the previous copy.
                    try (InputStream in = getContentResolver().openInputStream(pdf_uri); OutputStream out = new FileOutputStream(pdfFile)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; )
                            out.write(buffer, 0, n);
                    }
                    onFileShared(pdfFile.getPath(), pdf_uri.getLastPathSegment());
                } catch (Exception e) {
                    // On any failure, including the rejection above, onFileShared is not called.
                    Logger.err("Pdf file not read", e);
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Pairs with BtMan.suspend in onPause.
        BtMan.resume();

        // here we bind to the HealthService
        Logger.str("Activity.onResume: initiating service start");
        // The service is started before binding, so it keeps running after unbindService until
        // exit stops it.
        Intent myIntent = new Intent("com.solnezo.healthconnected.action.healthservice.START").setClass(this, HealthService.class);
        startService(myIntent);
        // Bound from here on, connected or not, until unbindService.
        mbHealthServiceBound = bindService(myIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // check if play services are installed on this device and, if true,
        // request gcm token
        boolean bPlayServicesAvailable = checkPlayServices();
        Logger.str("Activity.onCreate: Google Play Services available? " + bPlayServicesAvailable);
        if (bPlayServicesAvailable) {
            // Registration is started on every resume when Play Services are available.
            Intent iGcmRegService = new Intent(this, GcmRegistrationIntentService.class);
            startService(iGcmRegService);
        }

        // Binding connects asynchronously, so on the first resume mHealthService is still null and
        // the timer is left as it is; this applies only when an earlier binding has already
        // connected.
        if (mbHealthServiceBound && mHealthService != null) {
            Logger.str("HealthActivity::onResume: Setting HeathService timers check period to active frequency 5 sec");
            mHealthService.restartTimer(HealthService.TICK_INTERVAL_MILLIS_ACTIVE);
        }

        // Foreground dispatch must only be on while the activity is in the foreground; onPause
        // turns it off again.
        if (m_bIsNFCon) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter != null) {
                nfcAdapter.enableForegroundDispatch(this, this.m_PendingIntent, this.m_Filters, this.m_TechLists);
            }
        }

        HealthApp.clearPendingGCMNotification();
    }

    /**
     * When native returns true, checkPlayServices reports false without asking Play Services.
     */
    private static native boolean isDisabledGooglePlayServicesCheck();

    /**
     * An unknown installer (null) gives false; otherwise the installer package is compared with
     * the fixed name.
     */
    private boolean isInstalledFromAmazonStore(){
        String installerPackageName = this.getPackageManager().getInstallerPackageName(this.getPackageName());
        return installerPackageName != null && installerPackageName.equals("com.amazon.venezia");
    }

    /**
     * Returns true only if the check is enabled, the install source differs, and availability is
     * SUCCESS. A user-resolvable error shows the Play Services dialog but still returns false.
     * Called on each resume and by requestLocationServices.
     */
    private boolean checkPlayServices() {
        if (isDisabledGooglePlayServicesCheck() || isInstalledFromAmazonStore()){
            // Play Services check is disabled or the app comes from the Amazon store
            return false;
        }else{
            final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            final int result = googleAPI.isGooglePlayServicesAvailable(this);
            if (result != ConnectionResult.SUCCESS) {
                if (googleAPI.isUserResolvableError(result)) {
                    Logger.str("HealthActivity::checkPlayServices: UserResolvableError.");
                    googleAPI.getErrorDialog(this, result,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } else {
                    Logger.str("HealthActivity::checkPlayServices: This device is not supported for GCM.");
                }
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        BtMan.suspend();

        // The interval is lowered only while connected and when no Bluetooth activity is running;
        // otherwise the service keeps the active interval.
        if (mbHealthServiceBound && mHealthService != null && this.isPauseTimersOnDeactivate()) {
            Logger.str("HealthActivity::onPause: Setting HeathService timers check period to suspended frequency 60 sec");
            mHealthService.restartTimer(HealthService.TICK_INTERVAL_MILLIS_SUSPENDED);
        }

        // Matches the enableForegroundDispatch call in onResume.
        if (m_bIsNFCon) {
            final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter != null) {
                nfcAdapter.disableForegroundDispatch(this);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        Logger.str("HealthActivity::onDestroy()");

        // Unbinds only if bindService returned true; clearing the flag keeps a later call from
        // unbinding again.
        if (mbHealthServiceBound) {
            unbindService(mServiceConnection);
            mHealthService = null;
            mbHealthServiceBound = false;
        }

        // Unregistering an unregistered receiver throws, so the field is nulled to run this only
        // once.
        if (mUsbPermissionIntent != null) {
            unregisterReceiver(mUsbReceiver);
            mUsbPermissionIntent = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // One intent may pass through all three steps: handleIntent, the NFC rebroadcast and the
        // data-URI forwarding.
        Logger.str("HealthActivity::onNewIntent " + intent.getAction());
        handleIntent(intent);

        // check if this is an NFC tag event
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()) ||
            NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            // Tag and id are copied into a local broadcast with NFCManager's action for in-process
            // listeners. Only TECH and TAG discovered are rebroadcast; an NDEF_DISCOVERED intent
            // goes only through the data-URI step below.
            Intent i = new Intent();
            i.setAction(NFCManager.INTENT_TAG_DISCOVERED);
            Parcelable extra = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            i.putExtra(NfcAdapter.EXTRA_TAG, extra);
            i.putExtra(NfcAdapter.EXTRA_ID, intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }

        if(intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                Logger.str("Incoming intent = " + intent + "; uri = " + uri);
                // The full URI string is passed to native, whatever its scheme.
                onUriIntent(uri.toString());
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.str ("HealthActivity::onActivityResult() requestCode = " + requestCode + " resultCode = " + resultCode);
        // Every result is offered to all five modules with its raw request code; which codes each
        // one acts on is decided inside those modules.
        BarcodeScanner.onActivityResult(requestCode, resultCode, data);
        ImagePicker.onActivityResult(requestCode, resultCode, data);
        ContactPicker.onActivityResult(requestCode, resultCode, data);
        GoogleFitController.onActivityResult(requestCode, resultCode, data);
        SmartLock.onActivityResult(requestCode, resultCode, data);

        if (requestCode == LOCATION_SERVICES_RESOLUTION_REQUEST){
            Logger.str("HealthActivity::OnActivityResult() for LOCATION_SERVICES_RESOLUTION_REQUEST with result code " + resultCode);
            // RESULT_OK gives true; any other code, including a cancel, gives false.
            if(resultCode == RESULT_OK) onLocationServicesResult(true);
            else onLocationServicesResult(false);
        }
    }

    void showToast(String strText) {
        // Null or empty text is dropped; anything else is posted to the UI thread.
        if (strText == null || strText.isEmpty())
            return;

        runOnUiThread(new ToastShower(strText));
    }

    public void finish() {
        Logger.str("HealthActivity::finish()");
        super.finish();
    }

    @Override
    public void exit() {
        Logger.str("HealthActivity::exit()");
        // Unbinds and then sends the STOP intent, so the stop request goes out before System.exit
        // ends the process and the native state with it.
        unbindService(mServiceConnection);
        mHealthService = null;
        mbHealthServiceBound = false;

        Intent myIntent = new Intent("com.solnezo.healthconnected.action.healthservice.STOP").setClass(this, HealthService.class);
        stopService(myIntent);

        finish();
        System.exit(0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // In kiosk mode, any loss of focus, such as a pulled-down shade, sends
        // ACTION_CLOSE_SYSTEM_DIALOGS to close system dialogs.
        if (isKioskModeActive() && !hasFocus) {
            Logger.str("KioskMode: found lost focus, sending Intent.ACTION_CLOSE_SYSTEM_DIALOGS");
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // Returning true consumes the event, so blocked keys never reach super; other keys, or any
        // key with kiosk mode off, pass through.
        if (isKioskModeActive() && blockedKeys.contains(event.getKeyCode())){
            Logger.str("KioskMode: blocked forbidden key event (" + event.getKeyCode() + ")");
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Always-on adds four window flags together. Active without always-on changes no flags, so
     * flags from an earlier always-on call stay set. Deactivation clears all four, including the
     * DISMISS_KEYGUARD flag that onCreate adds on every creation.
     */
    public void onKioskModeChanged(boolean isActive, boolean isAlwaysOn){
        if (isActive){
            if (isAlwaysOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Logger.str("KioskMode: keep screen on");
            }else {
                Logger.str("KioskMode: get on notification");
            }
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Logger.str("KioskMode: no longer keep screen on");
        }
    }

    public boolean requestLocationServices()
    {
        Logger.str("requestLocationServices");

        final boolean bPlayServicesAvailable = checkPlayServices();
        // Without Play Services, the system location settings screen opens and true is returned;
        // native gets no onLocationServicesResult on this path.
        if (!bPlayServicesAvailable){
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
            return true;
        }

        if (m_googleApiClient == null) {
            m_googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .build();
        }
        // connect is called on every request; the settings check below is issued without waiting
        // for onConnected.
        m_googleApiClient.connect();

        // High accuracy, a 30000 ms interval and a 5000 ms fastest interval; these values only
        // describe the request whose settings are checked.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(30000L)
                .setFastestInterval(5000L);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        //**************************
        builder.setAlwaysShow(true); //this is the key ingredient
        //**************************

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(
                        m_googleApiClient,
                        builder.build());

        // Captured because inside the anonymous callback "this" refers to the callback, not the
        // activity.
        final HealthActivity act = this;

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult result) {
                final Status status = result.getStatus();
                result.getLocationSettingsStates();
                // SUCCESS reports true, SETTINGS_CHANGE_UNAVAILABLE reports false, and
                // RESOLUTION_REQUIRED waits for onActivityResult; any other code reports nothing
                // to native.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Logger.str("LocationSettingsResult:LocationSettingsStatusCodes.SUCCESS");
                        // All location settings are satisfied.
                        onLocationServicesResult(true);
                        break;

                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Logger.str("LocationSettingsResult:LocationSettingsStatusCodes.RESOLUTION_REQUIRED");
//do our own subActivity and make the user grant
                        try {
                            status.startResolutionForResult(act,
                                    LOCATION_SERVICES_RESOLUTION_REQUEST);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Logger.str("LocationSettingsResult:LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE");
                        // Location settings are not satisfied. However, we have no way
                        // to fix the settings so we won't show the dialog.
                        onLocationServicesResult(false);
                        break;
                }
            }
        });
        return true;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Logger.str("HealthActivity::onConnected() google services client");
        // location services API is connected
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.str("HealthActivity::onConnectionSuspended() google services client");
    }

    /**
     * Returns false and requests nothing when the permission is already held, so no
     * onPermissionResult follows; otherwise it returns true and the answer arrives in
     * onRequestPermissionsResult with nPermissionCode as the request code.
     */
    public boolean requestPermission(int nPermissionCode){
        Logger.str("requestPermission");
        if (HealthApp.getInstance().hasPermission(nPermissionCode)){
            // already granted
            return false;
        }else{
            String[] permissionsList = Utils.getPermissionsList(nPermissionCode);
            Logger.str("requesting following permissions: " + Arrays.toString(permissionsList) + " for code " + nPermissionCode);
            ActivityCompat.requestPermissions(this, permissionsList, nPermissionCode);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // ANDs every result: {GRANTED, DENIED} gives false. With an empty grantResults array the
        // loop never runs and allGranted stays true.
        boolean allGranted = true;
        for (int grantResult : grantResults){
            allGranted = allGranted && grantResult == PackageManager.PERMISSION_GRANTED;
        }

        switch (requestCode){
            case Utils.PERMISSIONS_BLUETOOTH: // bluetooth permissions
                Logger.str("onRequestPermissionsResult REQUEST_BLUETOOTH_PERMISSIONS: " + (allGranted ? "granted" : "rejected"));
                onPermissionResult(allGranted);
                break;
            case ImagePicker.REQUEST_STORAGE_PERMISSIONS_CAMERA:
            case ImagePicker.REQUEST_STORAGE_PERMISSIONS_GALLERY: // storage permission for the image picker
                Logger.str("onRequestPermissionsResult WRITE_EXTERNAL_STORAGE: " + (allGranted ? "granted" : "rejected"));
                // Storage answers reuse the picker's activity-result path, as RESULT_OK or
                // RESULT_CANCELED with null data.
                ImagePicker.onActivityResult(requestCode, allGranted ? RESULT_OK : RESULT_CANCELED, null);
                break;
            case ImagePicker.REQUEST_CAMERA_PERMISSIONS: // camera and storage permissions for the image picker
                Logger.str("onRequestPermissionsResult CAMERA+WRITE_EXTERNAL_STORAGE: " + (allGranted ? "granted" : "rejected"));
                allGranted = true;
                for (int i = 0; i < grantResults.length; i++) {
                    allGranted = allGranted && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
                ImagePicker.onActivityResult(requestCode, allGranted ? RESULT_OK : RESULT_CANCELED, null);
                break;
            default:
                // Codes that Utils maps to a non-empty permission list report through the shared
                // onPermissionResult; any other code is only logged.
                String[] permissionsList = Utils.getPermissionsList(requestCode);
                if (permissionsList.length > 0) {
                    Logger.str("onRequestPermissionsResult " + Arrays.toString(permissionsList) + ": " + (allGranted ? "granted" : "rejected"));
                    onPermissionResult(allGranted);
                }else{
                    Logger.err("onRequestPermissionsResult: unexpected request " + requestCode);
                }
                break;
        }
    }

    public void setKeepScreenOn(){
        // Independent of kiosk mode, but onKioskModeChanged(false) clears this same flag too.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void clearKeepScreenOn(){
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The answer arrives asynchronously in mUsbReceiver, then in onUsbPermissionResult; the true
     * return only means a request was sent.
     */
    public boolean requestUsbPermission(UsbManager usbManager, UsbDevice device){
        mUsbPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        usbManager.requestPermission(device, mUsbPermissionIntent);
        return true;
    }

    /**
     * Reacts only to ACTION_USB_PERMISSION; a missing EXTRA_PERMISSION_GRANTED extra reads as
     * false and is reported as denied.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.str("HealthActivity.mUsbReceiver(" + action + ")");
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        Logger.str("permission granted for device " + device);
                        onUsbPermissionResult(true);
                    }
                    else {
                        Logger.str("permission denied for device " + device);
                        onUsbPermissionResult(false);
                    }
                }
            }
        }
    };

    /**
     * The IBinder cast works only when HealthService returns its LocalBinder, meaning it runs in
     * this process.
     */
    private class HealthServiceConnection implements ServiceConnection {
        Context m_context = null;

        HealthServiceConnection(Context p_context) {
            m_context = p_context;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.str("HealthActivity::HealthServiceConnection::onServiceConnected()");
            // We've bound to HealthService, cast the IBinder and get the HealthService instance
            HealthService.LocalBinder binder = (HealthService.LocalBinder) service;
            mHealthService = binder.getService();
            // Set again here because the connection can arrive for a binding made in an earlier
            // onResume.
            mbHealthServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The binding stays until unbindService; a restarted service connects again.
            mHealthService = null;
        }
    }
    /**
     * A single instance is used for every bind and unbind, so unbindService matches the connection
     * passed to bindService.
     */
    private ServiceConnection mServiceConnection = new HealthServiceConnection(this);

    // external callback passed to native
    private static native long GetNativeCallback();
    /**
     * Kiosk state is read from native on each query; the Java side keeps no copy of it.
     */
    public static native boolean isKioskModeActive();
    public static native boolean isKioskAlwaysOnModeActive();

    /**
     * Each entry point receives an event from the Java side on the thread that delivered it; the
     * three boolean results are not read here.
     */
    private static native void onNotificationAction(int actionId, String notoficationJson);
    private static native void onFileShared(String path, String name);
    private static native void onUriIntent(String uri);
    private static native boolean onLocationServicesResult(boolean bIsOn);
    private static native boolean onPermissionResult(boolean bIsGranted);
    private static native boolean onUsbPermissionResult(boolean bIsGranted);
    static native void onExternalParam(String param);
}
