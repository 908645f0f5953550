// Stand-in for Google Play services (client API and the on-device host): the device that measured fitness data.
package com.google.android.gms.fitness.data;

import java.util.Objects;

public final class Device {
    public static final int TYPE_UNKNOWN = 0;

    private final String manufacturer;
    private final String model;
    private final String version;
    private final int type;

    public Device(String manufacturer, String model, String version, int type) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.version = version;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Device)) {
            return false;
        }
        Device d = (Device) o;
        return type == d.type && Objects.equals(manufacturer, d.manufacturer)
                && Objects.equals(model, d.model) && Objects.equals(version, d.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(manufacturer, model, version, type);
    }
}
