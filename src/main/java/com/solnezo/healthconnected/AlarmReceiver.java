/*
 * Handles an alarm broadcast by starting HealthService with its START action, then calling OnAlarm
 * so the native side also learns that the alarm fired.
 */
package com.solnezo.healthconnected;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalnozo.logger.Logger;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // An alarm has been triggered! launch service!
        Logger.str("AlarmReceiver.onReceive()");
        context.startService(new Intent("com.solnezo.healthconnected.action.healthservice.START").setClass(context.getApplicationContext(),HealthService.class));
        OnAlarm();
    }
    static native void OnAlarm();
}
