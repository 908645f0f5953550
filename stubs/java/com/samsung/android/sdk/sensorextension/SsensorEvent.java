// Stand-in for the Samsung sensor extension's event: a copy of a platform sensor event.
package com.samsung.android.sdk.sensorextension;

public class SsensorEvent {

    public final float[] values;
    public final Ssensor sensor;
    public final int accuracy;
    public final long timestamp;

    SsensorEvent(float[] values, Ssensor sensor, int accuracy, long timestamp) {
        this.values = values;
        this.sensor = sensor;
        this.accuracy = accuracy;
        this.timestamp = timestamp;
    }
}
