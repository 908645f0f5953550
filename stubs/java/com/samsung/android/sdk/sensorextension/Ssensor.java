// Stand-in for the Samsung sensor extension's sensor: the platform sensor behind a heart-rate type.
package com.samsung.android.sdk.sensorextension;

import android.hardware.Sensor;

public class Ssensor {

    private final Sensor platformSensor;

    Ssensor(Sensor platformSensor) {
        this.platformSensor = platformSensor;
    }

    Sensor getPlatformSensor() {
        return platformSensor;
    }

    static boolean isHeartRateType(int type) {
        return type == 2 || type == 3;
    }
}
