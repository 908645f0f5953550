// Stand-in for Google Play services (client API and the on-device host): which location providers were on at the check.
package com.google.android.gms.location;

public final class LocationSettingsStates {
    private final boolean gpsOn;
    private final boolean networkOn;

    LocationSettingsStates(boolean gpsOn, boolean networkOn) {
        this.gpsOn = gpsOn;
        this.networkOn = networkOn;
    }

    @Override
    public String toString() {
        return "LocationSettingsStates{gps=" + gpsOn + ", network=" + networkOn + "}";
    }
}
