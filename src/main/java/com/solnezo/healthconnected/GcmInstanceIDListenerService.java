/*
 * When the Instance ID token is refreshed, starts GcmRegistrationIntentService, which fetches a
 * new token and passes it to native code.
 */
package com.solnezo.healthconnected;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GcmInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "GcmInstanceIDLS";

    @Override
    public void onTokenRefresh() {
        // Fetch updated Instance ID token.
        Intent intent = new Intent(this, GcmRegistrationIntentService.class);
        startService(intent);
    }
}
