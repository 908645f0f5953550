// Stand-in for the Samsung sensor extension's sensor: a type number over a platform sensor.
package com.samsung.android.sdk.sensorextension;

import android.hardware.Sensor;

public class Ssensor {

    private final int type;
    private final Sensor platformSensor;

    Ssensor(int type, Sensor platformSensor) {
        this.type = type;
        this.platformSensor = platformSensor;
    }

    public int getType() {
        return type;
    }

    Sensor getPlatformSensor() {
        return platformSensor;
    }

    static boolean isHeartRateType(int type) {
        return type == 2 || type == 3;
    }
}
