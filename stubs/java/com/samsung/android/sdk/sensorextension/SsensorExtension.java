// Stand-in for the Samsung sensor extension: works only on Samsung devices, and its heart-rate
// features (types 2 and 3) are enabled when the platform has a heart-rate sensor.
package com.samsung.android.sdk.sensorextension;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SsensorExtension {

    private Context context = null;

    public SsensorExtension() {
    }

    /** Throws SsdkUnsupportedException unless Build.MANUFACTURER is Samsung (any case). */
    public void initialize(Context context) throws SsdkUnsupportedException {
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            throw new SsdkUnsupportedException("Not a Samsung device: " + Build.MANUFACTURER);
        }
        this.context = context;
    }

    /** Types 2 and 3 (heart rate) are enabled when the platform has a heart-rate sensor. */
    public boolean isFeatureEnabled(int type) {
        if (context == null || !Ssensor.isHeartRateType(type)) {
            return false;
        }
        return heartRateSensor(context) != null;
    }

    static Sensor heartRateSensor(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
    }
}
