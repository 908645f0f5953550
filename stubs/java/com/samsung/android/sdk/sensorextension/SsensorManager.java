// Stand-in for the Samsung sensor extension's manager: hands the heart-rate types (2 and 3) on to
// the platform heart-rate sensor, turning each platform event into an SsensorEvent.
package com.samsung.android.sdk.sensorextension;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.HashMap;
import java.util.Map;

public class SsensorManager {

    private final Context context;
    private final SensorManager sensorManager;
    private final Map<SsensorEventListener, SensorEventListener> bridges =
            new HashMap<SsensorEventListener, SensorEventListener>();

    public SsensorManager(Context context, SsensorExtension extension) {
        this.context = context;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /** The sensor for a heart-rate type, or null when the type or the platform sensor is missing. */
    public Ssensor getDefaultSensor(int type) {
        if (!Ssensor.isHeartRateType(type)) {
            return null;
        }
        Sensor platformSensor = SsensorExtension.heartRateSensor(context);
        return platformSensor == null ? null : new Ssensor(platformSensor);
    }

    /** rate is passed on as the platform sampling period (0 = fastest). */
    public synchronized boolean registerListener(final SsensorEventListener listener,
            final Ssensor sensor, int rate) {
        if (listener == null || sensor == null || sensorManager == null) {
            return false;
        }
        SensorEventListener bridge = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float[] values = event.values == null ? new float[0] : event.values.clone();
                listener.OnSensorChanged(new SsensorEvent(values));
            }

            @Override
            public void onAccuracyChanged(Sensor platformSensor, int accuracy) {
                listener.OnAccuracyChanged(sensor, accuracy);
            }
        };
        unregisterListener(listener, sensor);
        bridges.put(listener, bridge);
        return sensorManager.registerListener(bridge, sensor.getPlatformSensor(), rate);
    }

    /** Stops the listener's events (one listener has one sensor here, so sensor is not needed). */
    public synchronized void unregisterListener(SsensorEventListener listener, Ssensor sensor) {
        SensorEventListener bridge = bridges.remove(listener);
        if (bridge != null && sensorManager != null) {
            sensorManager.unregisterListener(bridge);
        }
    }
}
