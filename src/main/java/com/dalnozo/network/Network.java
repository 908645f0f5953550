/*
 * Connects native code to Android services: it schedules exact wake-up alarms that broadcast a
 * fixed action, builds and posts tray notifications described by JSON strings, and receives the
 * broadcasts sent by notification buttons, passing their action id and extra string to a native
 * method. Other static helpers open a URL in a Custom Tab or in a full-screen dialog WebView,
 * compose e-mail and share intents, place calls and SMS, launch other installed apps, and read a
 * hardware address. The JSON readers return defaults instead of throwing when a key is missing or
 * has the wrong type. Shared static state is the default icons, the activity that notification
 * taps open, and the counter that supplies tray ids.
 */
package com.dalnozo.network;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.SmsManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.dalnozo.logger.HealthBroadcastEvents;
import com.dalnozo.logger.Logger;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only onReceive uses a receiver instance; every other member is static and can be called without
 * registering the receiver.
 */
public class Network extends BroadcastReceiver {
    /**
     * The same key is written by buildNotification and read by onReceive, so both sides must keep
     * using these constants.
     */
    public static final String EXTRA_NOTIFICATION_ACTION_ID = "com.dalnozo.health.extra.healthservice.ACTION_ID";
    public static final String EXTRA_NOTIFICATION_ACTION_DATA = "com.dalnozo.health.extra.healthservice.NOTIFICATION_JSON";
    /**
     * Action of the alarm broadcast; CreateNotificationAt restricts the intent to this app's
     * package.
     */
    static final String ALARM_ALERT_ACTION = "com.dalnozo.ALARM_ALERT";
    /**
     * Zero means unset, and buildNotification then looks up the drawables named statusbar_icon and
     * icon instead.
     */
    public static int m_nDefaultSmallIconID = 0;
    /**
     * Applied when non-null, but replaced when the small icon is unset and a statusbar_icon
     * drawable exists.
     */
    public static Bitmap m_defaultLargeIcon;
    /**
     * When null, a notification tap opens the class of the context passed to buildNotification.
     */
    public static Class m_activityToOpen = null;

    /**
     * Returns true whatever the chosen opener returns, so an empty URL on the browser path is not
     * reported.
     */
    static boolean OpenURL(Context context, String url, boolean isUrl) {
        if (isUrl) {
            OpenURLBrowser(context, url);
        } else {
            OpenURLWebView(context, url);
        }
        return true;
    }

    /**
     * A null or empty URL returns false; otherwise a Custom Tab with default builder settings is
     * launched.
     */
    static boolean OpenURLBrowser(Context context, String url) {
        if (url == null)
            return false;
        if (url.equals(""))
            return false;

        final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        final CustomTabsIntent customTabsIntent = builder.build();
        final Uri data = Uri.parse(url);

        customTabsIntent.launchUrl(context, data);
        return true;
    }

    // according to time, activate an alarm
    static boolean CreateNotificationAt(Context context, long at) {

        // A null context returns false before any logging or alarm work.
        if (context == null)
            return false;
        Context applicationContext = context.getApplicationContext();
        Logger.str("CreateNotificationAt begin");
        // at is wall-clock milliseconds since the epoch, the same base as
        // System.currentTimeMillis, because the alarm type is RTC_WAKEUP.
        Logger.str("at time =      " + at);
        Logger.str("current time = " + System.currentTimeMillis());

        // 1 - first, create an instance of AlarmManager, which is used to set
        // alarms.
        AlarmManager alarmMgr = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr == null) {
            Logger.str("Alarm manager was not found");
            return false;
        }

        // 2 - second, create an instance of PendingIntent, which specifies
        // which intent to execute
        Uri uri = Uri.parse("SMM://" + at);
        // The data URI carries the time, so alarms for different times are distinct intents even
        // with request code 0; scheduling the same time again matches the earlier intent, and
        // FLAG_CANCEL_CURRENT replaces that alarm. For example, calls with at = 5000 and at = 9000
        // give two alarms, while two calls with at = 5000 leave one.
        Intent intent = new Intent(ALARM_ALERT_ACTION, uri).setPackage(applicationContext.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(applicationContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // 3 - third, set the alarm to be activated at a specific time, with a
        // specific to-be-executed intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and up the alarm fires at the exact time even when the device is idle.
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pendingIntent);
        } else {
            // Below API 23 a plain set is used; from API 19 the system may deliver it later to
            // batch alarms.
            alarmMgr.set(AlarmManager.RTC_WAKEUP, at, pendingIntent);
        }
        Logger.str("CreateNotificationAt end");

        // return true if everything went fine
        return true;
    }

    /**
     * The tray id defaults to 1 unless the JSON has a positive "id"; for {"id":7} it is 7, for
     * {"id":0} or invalid JSON it is 1.
     */
    public static Notification buildNotification(Context context, String notificationJSON_str) {
        return buildNotification(context, notificationJSON_str, getNotificationID(notificationJSON_str, 1));
    }

    // nNotificationID, the id the notification is posted under, tells its pending intents apart.
    static Notification buildNotification(Context context, String notificationJSON_str, int nNotificationID) {
        // A null context returns null, so callers that post the result must check for it.
        if (context == null)
            return null;

        // get the information contained in the notificationJSON_str JSON string
        JSONObject notificationJSON = null;
        // Invalid JSON leaves notificationJSON null, and every helper below then returns its
        // default: empty title and text, channel id "", no sound, not ongoing, no buttons.
        try {
            notificationJSON = new JSONObject(notificationJSON_str);
        } catch (Exception e) {
        }
        String strTitle = "";
        String strText = "";
        if (notificationJSON != null) {
            strTitle = getString(notificationJSON, "title");
            strText = getString(notificationJSON, "text");
        }
        // Read outside the null check because getString already returns "" for a null object.
        String channelId = getString(notificationJSON, "channelId");

        // set channel if required
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every build from API 26; a second call with an existing id
            // updates its name and description, but the sound chosen by the first call stays.
            String channelName = getString(notificationJSON, "channelName");
            String channelDescription = getString(notificationJSON, "channelDescription");
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(channelDescription);
            // Unless playSound is true the channel is silent, which is the only sound control on
            // API 26 and later.
            if (!getBoolean(notificationJSON, "playSound", false)) {
                notificationChannel.setSound(null, null);
            }
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // create the notification
        androidx.core.app.NotificationCompat.Builder notificationBuilder =
                new androidx.core.app.NotificationCompat.Builder(context, channelId);
        // Empty strings are left off so the builder keeps no content title or text.
        if (strTitle != null && !strTitle.equals("")) {
            notificationBuilder.setContentTitle(strTitle);
        }
        if (strText != null && !strText.equals("")) {
            notificationBuilder.setContentText(strText);
        }
        if (m_defaultLargeIcon != null) {
            notificationBuilder.setLargeIcon(m_defaultLargeIcon);
        }
        // getIdentifier returns 0 when no drawable of that name exists, so both lookups may yield
        // 0.
        if (m_nDefaultSmallIconID != 0) {
            notificationBuilder.setSmallIcon(m_nDefaultSmallIconID);
        } else {
            int nStatusbarIconID = context.getResources().getIdentifier(
                    "statusbar_icon",
                    "drawable",
                    context.getPackageName());
            int nIconID = context.getResources().getIdentifier(
                    "icon",
                    "drawable",
                    context.getPackageName());
            // With a status bar icon present, the large icon is decoded from the "icon" drawable,
            // overriding m_defaultLargeIcon.
            if (nStatusbarIconID != 0) {
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), nIconID));
                notificationBuilder.setSmallIcon(nStatusbarIconID);
            } else {
                notificationBuilder.setSmallIcon(nIconID);
            }
        }
        // These builder settings apply below API 26; the vibrate pattern waits 1000 ms and then
        // vibrates for 1000 ms.
        if (getBoolean(notificationJSON, "playSound", false)) {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationBuilder
                    .setSound(alarmSound)
                    .setVibrate(new long[]{1000, 1000});
        }
        // An ongoing notification cannot be swiped away and is not auto-cancelled; otherwise a tap
        // dismisses it.
        if (getBoolean(notificationJSON, "ongoing", false)) {
            notificationBuilder.setOngoing(true);
        } else {
            notificationBuilder.setAutoCancel(true);
        }
        // The group key is the package name plus the channel id, so notifications on the same
        // channel are grouped together.
        notificationBuilder.setGroup(context.getPackageName() + "." + channelId);

        // determine what happens when the notification is clicked
        int nActionID = getInt(notificationJSON, "actionId", 0);

        // intent triggered when clicking on the notification
        Intent intent = null;

        // open the context's own class if no activity was provided
        if (m_activityToOpen != null) {
            // The tap intent opens the configured activity class.
            intent = new Intent(context, m_activityToOpen);
        } else {
            intent = new Intent(context, context.getClass());
        }

        // Only a positive actionId sets the action and extras; 0 or a missing id leaves a plain
        // launch intent.
        if (nActionID > 0) {
            intent.setAction(HealthBroadcastEvents.NOTIFICATION_ACTION);
            intent.putExtra(EXTRA_NOTIFICATION_ACTION_ID, nActionID);
            intent.putExtra(EXTRA_NOTIFICATION_ACTION_DATA, getString(notificationJSON, "actionExtra"));
        }

        // The request code is the notification's id, and a notification posted again under its id
        // updates the extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, nNotificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // A tap runs this intent; FLAG_UPDATE_CURRENT replaces the extras of any existing pending
        // intent with the same request code.
        notificationBuilder.setContentIntent(pendingIntent);

        // add a couple of possible actions with specific buttons
        JSONArray actionsArray = getArray(notificationJSON, "buttons");
        // getArray yields an empty array when "buttons" is absent or not an array, so the loop
        // simply does not run.
        for (int i = 0; i < actionsArray.length(); i++) {
            // An exception for one entry, such as an element that is not an object, skips only
            // that button.
            try {
                // read the button data from the JSON object
                JSONObject action = (JSONObject) actionsArray.get(i);
                // A button without an actionId gets 0, which leaves its intent with no action and
                // no extras.
                int nButtonActionID = getInt(action, "actionId", 0);
                String strButtonActionTitle = getString(action, "title");
                String strButtonActionExtra = getString(action, "actionExtra");

                // receive an action when clicking on a button
                Intent buttonIntent = new Intent(context, Network.class);
                if (nButtonActionID > 0) {
                    buttonIntent.setAction(HealthBroadcastEvents.NOTIFICATION_ACTION);
                    buttonIntent.putExtra(EXTRA_NOTIFICATION_ACTION_ID, nButtonActionID);
                    buttonIntent.putExtra(EXTRA_NOTIFICATION_ACTION_DATA, strButtonActionExtra);
                }
                // the data tells each button of each notification apart
                buttonIntent.setData(Uri.parse("notification://" + nNotificationID + "/" + i));
                int nButtonRequestCode = nButtonActionID;

                // FLAG_ONE_SHOT lets the pending intent fire once; FLAG_UPDATE_CURRENT refreshes
                // extras when an equal intent already exists.
                PendingIntent actionIntent = PendingIntent.getBroadcast(
                        context,
                        nButtonRequestCode,
                        buttonIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                // Icon 0 means the button shows its title only.
                NotificationCompat.Action action_button =
                        new NotificationCompat.Action.Builder(
                                0,
                                strButtonActionTitle,
                                actionIntent)
                                .build();
                notificationBuilder.addAction(action_button);
            } catch (Exception e) {
            }
        }

        // The notification is returned unposted; showTrayNotification posts it.
        return notificationBuilder.build();
    }

    /**
     * Starts at 1000 and is advanced only when it supplied the tray id, so ids from JSON do not
     * consume it.
     */
    static int m_nNotificationID = 1000;

    /**
     * Returns the JSON "id" only when it is positive, otherwise nDefault; invalid JSON leaves the
     * object null, and the exception this causes is caught, giving nDefault.
     */
    public static int getNotificationID(String notificationJSON_str, int nDefault) {
        JSONObject notificationJSON = null;
        try {
            notificationJSON = new JSONObject(notificationJSON_str);
        } catch (Exception e) {
        }
        int nReturn = nDefault;
        try {
            if (notificationJSON.has("id") && notificationJSON.getInt("id") > 0)
                nReturn = notificationJSON.getInt("id");
        } catch (Exception e) {
        }
        return nReturn;
    }

    // show a notification in the system tray
    static boolean showTrayNotification(Context context, String notificationJSON) {
        // The notification service is obtained through the given context; context must not be null
        // here.
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a positive JSON id, the tray id comes from the counter.
        int nID = getNotificationID(notificationJSON, m_nNotificationID);
        // The same id is passed so the content intent's request code matches the tray id.
        Notification notification = buildNotification(context, notificationJSON, nID);
        // Posting again under an existing id replaces that notification; if a JSON id equals the
        // counter, the counter still advances below.
        notificationManager.notify(nID, notification);
        // advance the counter when the default ID was used
        if (nID == m_nNotificationID)
            m_nNotificationID++;
        return true;
    }

    /**
     * Takes the id used when posting, which is the JSON id or the counter value at that time.
     */
    static void removeTrayNotification(Context context, int notificationID) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationID);
    }

    // forward notification button actions to native code
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only NOTIFICATION_ACTION broadcasts are forwarded; a missing id extra reads as 0 and
        // missing data as null.
        if (intent != null)
            if (HealthBroadcastEvents.NOTIFICATION_ACTION.equals(intent.getAction())) {
                int nActionID = intent.getIntExtra(EXTRA_NOTIFICATION_ACTION_ID, 0);
                String actionData = intent.getStringExtra(EXTRA_NOTIFICATION_ACTION_DATA);
                onNotificationAction(nActionID, actionData);
            }
    }
    /**
     * Implemented in native code; its library must be loaded before a button broadcast arrives, or
     * the call throws UnsatisfiedLinkError.
     */
    private static native void onNotificationAction(int nActionID, String actionData);

    /**
     * Returns true once the chooser starts; any exception, including invalid JSON, is logged and
     * gives false.
     */
    static boolean createEMail(Context context, String json) {

        if (context == null) {
            Logger.str("createEMail: invalid context");
            return false;
        }

        try {
            String strSubject = "";
            String strBody = "";
            boolean bIsHTML = false;
            ArrayList<Uri> arrayUri = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(json);

            String[] addresses = null;
            // getJSONArray throws when the key is missing or not an array, so "addresses" and
            // "attachments" are required and their absence makes the method return false.
            JSONArray jsonArray_Addresses = jsonObject.getJSONArray("addresses");
            if (jsonArray_Addresses != null) {
                addresses = new String[jsonArray_Addresses.length()];
                for (int i = 0; i < jsonArray_Addresses.length(); i++) {
                    String adress = jsonArray_Addresses.getString(i);
                    addresses[i] = adress;
                }
            }

            JSONArray jsonArray_Attachments = jsonObject.getJSONArray("attachments");
            if (jsonArray_Attachments != null) {
                for (int i = 0; i < jsonArray_Attachments.length(); i++) {
                    JSONObject jsonAttachment = jsonArray_Attachments.getJSONObject(i);
                    if (jsonAttachment != null) {
                        String filename = jsonAttachment.getString("filename");
                        if (filename != null && !filename.equals("")) {
                            // The authority is the package name plus ".provider", and the file
                            // must lie in a path that provider exposes, or getUriForFile throws
                            // and the method returns false.
                            Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(filename));
                            arrayUri.add(fileUri);
                        }
                    }
                }
            }
            // Read through the helpers, so a missing subject or body becomes "" and is left off
            // the intent.
            strSubject = getString(jsonObject, "subject");
            strBody = getString(jsonObject, "body");
            bIsHTML = getBoolean(jsonObject, "ishtml", false);

            // ACTION_SEND_MULTIPLE is used even without attachments, and the MIME type follows the
            // "ishtml" flag.
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType(bIsHTML ? "text/html" : "text/plain");
            if (addresses != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, addresses);
            }
            if (strSubject != null && !strSubject.equals("")) {
                intent.putExtra(Intent.EXTRA_SUBJECT, strSubject);
            }
            if (strBody != null && !strBody.equals("")) {
                intent.putExtra(Intent.EXTRA_TEXT, strBody);
            }
            if (arrayUri.size() > 0) {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayUri);
            }
            // setFlags replaces all flags with the read grant, letting the chosen app open the
            // attached content URIs.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, "Send"));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.str(e.toString());
        }

        return false;
    }

    /**
     * Returns "" for a null object, an empty name, or a missing key; JSONObject.getString also
     * turns non-string values into text, so 5 reads as "5".
     */
    public static String getString(JSONObject json_o, String name) {
        if (json_o == null)
            return "";
        if (name == null || name.equals(""))
            return "";
        String result = "";
        try {
            result = json_o.getString(name);
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * Returns nDefault for a null object, an empty name, a missing key, or a value JSONObject
     * cannot coerce; a numeric string such as "12" reads as 12.
     */
    public static int getInt(JSONObject json_o, String name, int nDefault) {
        if (json_o == null)
            return nDefault;
        if (name == null || name.equals(""))
            return nDefault;
        int result = nDefault;
        try {
            result = json_o.getInt(name);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns bDefault on the same cases; JSONObject.getBoolean also accepts the strings "true"
     * and "false".
     */
    public static boolean getBoolean(JSONObject json_o, String name, boolean bDefault) {
        if (json_o == null)
            return bDefault;
        if (name == null || name.equals(""))
            return bDefault;
        boolean result = bDefault;
        try {
            result = json_o.getBoolean(name);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns a new empty array instead of null, so callers can loop over the result without a
     * check.
     */
    public static JSONArray getArray(JSONObject json_o, String name) {
        if (json_o == null)
            return new JSONArray();
        if (name == null || name.equals(""))
            return new JSONArray();
        JSONArray result = new JSONArray();
        try {
            result = json_o.getJSONArray(name);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * ACTION_CALL dials without user confirmation and needs the CALL_PHONE permission at run time.
     */
    public static boolean makePhoneCall(Context context, String number) {
        if (context == null)
            return false;
        if (number == null || number.equals(""))
            return false;
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:"+number));
        context.startActivity(intent);
        return true;
    }

    /**
     * With shMessageApp true the messaging app opens prefilled and nothing is sent here; otherwise
     * the text is sent directly.
     */
    public static boolean sendSMS(Context context, String number, String message, boolean shMessageApp) {
        if (context == null)
            return false;
        if (number == null || number.equals(""))
            return false;
        if (shMessageApp) {
            Uri uri = Uri.parse("smsto:" + number);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra("sms_body", message);
            context.startActivity(intent);
        } else {
            SmsManager smsManager = SmsManager.getDefault();
            if (smsManager == null)
                return false;
            try {
                // No sent or delivery intents are given, so true only means the send call did not
                // throw, not that the message was delivered.
                smsManager.sendTextMessage(number, null, message, null, null);
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns "" when no Wi-Fi info or Bluetooth adapter is available; API 23 and up read Wi-Fi
     * connection info, older releases the Bluetooth adapter address.
     */
    static String getMAC(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WifiInfo wifiInfo = null;
            WifiManager wifiManager = null;
            if (context != null) {
                wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            }
            if (wifiManager != null) {
                wifiInfo = wifiManager.getConnectionInfo();
            }
            if (wifiInfo == null)
                return "";

            return wifiInfo.getMacAddress();
        }
        else {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null)
                return "";
            return mBluetoothAdapter.getAddress();
            
        }
    }


    /**
     * The context must be an Activity for the dialog window to show; the method returns true once
     * loading starts.
     */
    static boolean OpenURLWebView(Context context, String url) {

        final WebView webview = getWebView(context);
        Point screenSize = getScreenSize(context);
        Dialog dlg = new Dialog(context);

        // The same size parameters go to both the dialog window and its content view so the
        // WebView fills the screen.
        WindowManager.LayoutParams wmlp = createLayoutParams(screenSize, dlg);
        dlg.getWindow().setAttributes(wmlp);
        dlg.addContentView(webview, wmlp);
        dlg.show();

        // Loading starts after show, once the view is attached to the visible dialog.
        webview.loadUrl(url);

        return true;
    }

    private static WebView getWebView(Context context) {
        final WebView webview = new WebView(context);
        // With a WebViewClient set, links followed in the page load inside this view rather than
        // in a browser.
        webview.setWebViewClient(new WebViewClient());
        final WebSettings settings = webview.getSettings();
        configureWebView(settings);
        webview.requestFocus(View.FOCUS_DOWN);
        // On each touch down or up the view takes focus back, so page text fields can receive
        // keyboard input; returning false lets the WebView still handle the touch.
        webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        // A chrome client lets the page show JavaScript dialogs and report progress.
        webview.setWebChromeClient(new WebChromeClient());
        return webview;
    }

    /**
     * Launches an app by its fixed package name, and does nothing when it is not installed or
     * context is null.
     */
    public static void CallDoctorsOffice(Context context)
    {
        Logger.str("CallDoctorsOffice: begin");
        if (context == null) {
            return;
        }
        Logger.str("CallDoctorsOffice: context is ok");
        String packageName = "com.caresclix";

        PackageManager pManager = context.getPackageManager();
        Intent iCCMobileLite = pManager.getLaunchIntentForPackage(packageName);
        if (iCCMobileLite != null) {
            Logger.str("CallDoctorsOffice: intent is ok");
            context.startActivity(iCCMobileLite); //null pointer check in case package name was not found
        }

        Logger.str("CallDoctorsOffice: end");
    }

    /**
     * Launches the app with the given literal package name; returns false when context is null or
     * the app is not installed.
     */
    public static boolean CallGoogleDuo(Context context) {

        if (context == null)
            return false;

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.tachyon");
        if (launchIntent == null)
            return false;

        context.startActivity(launchIntent);

        return true;

    }

    /**
     * Copies the dialog's current window attributes, then overrides width and height with the
     * screen size in pixels.
     */
    private static WindowManager.LayoutParams createLayoutParams(Point screenSize, Dialog dlg) {
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(dlg.getWindow().getAttributes());
        wmlp.width = screenSize.x;
        wmlp.height = screenSize.y;
        return wmlp;
    }

    /**
     * Display.getSize gives the size available to the app, which can exclude system bars.
     */
    private static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        return screenSize;
    }

    private static void configureWebView(WebSettings settings) {
        // JavaScript and DOM storage are needed by pages that run scripts or keep local storage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Without support for more windows, a link or script that opens a new window loads its
        // page in this view; the default chrome client would open no window at all.
        settings.setSupportMultipleWindows(false);
        settings.setDomStorageEnabled(true);
        // Scripts may open windows without a user gesture; per the setting above, such pages load
        // in this view.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Enables pinch zoom inside the WebView.
        settings.setBuiltInZoomControls(true);
    }

    static boolean openExternalApp(Context context, String packagename)
    {
        //first, check for some strange errors
        if(context == null)
        {
            Logger.err("openExternalApp: context is null");
            return false;
        }
        
        //now, open the requested app
        Intent eapp = context.getPackageManager().getLaunchIntentForPackage(packagename);
        if(eapp == null)
        {
            Logger.err("openExternalApp: External app package not found ("+ packagename+")");
            return false;
        }
        // NEW_TASK lets the app start from a non-activity context and puts the launched app in its
        // own task.
        eapp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The launch intent can exist yet fail to start, which throws ActivityNotFoundException
        // and gives false.
        try 
        {
            context.startActivity(eapp);
        } 
        catch (ActivityNotFoundException e) 
        {
            Logger.err("openExternalApp: External app package not found ("+ packagename+")");
            return false;
        }
        
        return true;
    }

    /**
     * path is sent as the shared text and sharedText as the subject; a null or empty path returns
     * false, and title names the chooser.
     */
    static boolean shareApp(Context context, String path, String title, String sharedText)
    {
        
        if (context == null)
            return false;
        if (path == null || path.isEmpty())
            return false;
        try { 
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, sharedText);
            shareIntent.putExtra(Intent.EXTRA_TEXT, path);
            context.startActivity(Intent.createChooser(shareIntent, title));
            return true;
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
            Logger.str(e.toString());
        }
    
        return false;
    }


}
