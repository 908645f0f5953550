/*
 * Receives GCM push messages, reads the message, tag, observer and connection fields from the data
 * bundle, and hands them to native code through onGCMMessageReceived.
 */
package com.solnezo.healthconnected;

import android.app.NotificationManager;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.dalnozo.logger.Logger;

public class GcmListenerService extends com.google.android.gms.gcm.GcmListenerService {
    public static final int NOTIFICATION_ID = 2;
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        Logger.str("Received push message: " + message + " From: " + from);
        Logger.str("Bundle: " + data);

        // This stays null unless both protocol and host are present in the bundle.
        String appURL = null;

        // Build the app URL from protocol, host and optional port
        if(data.getString("protocol") != null && data.getString("host")!= null) {
            appURL = data.getString("protocol") + data.getString("host");
            if (data.getString("port") != null)
                appURL += (":" + data.getString("port"));
        }

        String tag = data.getString("tag");
        Logger.str("start service");
        onGCMMessageReceived(tag, message, appURL, data.getString("observer"));

    }
    private static native boolean onGCMMessageReceived (String tag, String message, String appURL, String observer);
}
