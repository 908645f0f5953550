// Stand-in for the Samsung sensor extension's event: the values of a platform sensor event.
package com.samsung.android.sdk.sensorextension;

public class SsensorEvent {

    public final float[] values;

    SsensorEvent(float[] values) {
        this.values = values;
    }
}
