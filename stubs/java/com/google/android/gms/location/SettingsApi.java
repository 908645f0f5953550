// Stand-in for Google Play services (client API and the on-device host): answers location settings checks from the device's providers.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {
    SettingsApi() {
    }

    /**
     * SUCCESS when the GPS or network provider is on, else RESOLUTION_REQUIRED whose resolution opens
     * the system's location settings screen. SETTINGS_CHANGE_UNAVAILABLE when the device has no location service.
     */
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        if (client == null || !client.isConnected()) {
            return result(new Status(CommonStatusCodes.ERROR, "client not connected"));
        }
        LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return result(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, "no location service"));
        }
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Status status = gps || network
                ? new Status(LocationSettingsStatusCodes.SUCCESS, "location on")
                : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "location off",
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        return result(status);
    }

    private static PendingResult<LocationSettingsResult> result(Status status) {
        return new PendingResult<>(new LocationSettingsResult(status, new LocationSettingsStates()));
    }
}
