/*
 * Receives a broadcast and starts HealthService with its START action, but only on platforms older
 * than Lollipop; on newer platforms it just logs.
 */
package com.solnezo.healthconnected;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dalnozo.logger.Logger;

public class BackgroundSensorAlarmReceiver extends BroadcastReceiver{

    public BackgroundSensorAlarmReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        // Restart the service on older platforms
        Logger.str("BackgroundSensorAlarmReceiver::onReceive()");

        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.LOLLIPOP) {
            // The setClass call makes the intent explicit, so only HealthService receives it,
            // whatever else handles the action.
            context.startService(new Intent("com.solnezo.healthconnected.action.healthservice.START").setClass(context,HealthService.class));
        }
    }
}
