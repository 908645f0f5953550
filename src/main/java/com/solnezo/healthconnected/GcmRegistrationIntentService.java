/*
 * Fetches a GCM registration token for SENDER_ID on a worker thread and passes it to native code
 * through setGCMRegistrationID, or passes an empty string if the fetch fails.
 */
package com.solnezo.healthconnected;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.dalnozo.logger.Logger;

import java.io.IOException;

public class GcmRegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    private static final String[] TOPICS = {"global"};

    private String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * IntentService runs onHandleIntent on its own worker thread, named by TAG.
     */
    public GcmRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Locking on the shared TAG constant makes token fetches in this process run one at a
            // time.
            synchronized (TAG) {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(SENDER_ID,
                        "GCM", null);

                Logger.str("GCM Registration Token received");
                setGCMRegistrationID(token);
            }
        } catch (Exception e) {
            Logger.str("Failed to complete token refresh " + e.toString());
            // Any Exception from the fetch reports an empty string to native code in place of a
            // token.
            setGCMRegistrationID("");
        }
    }

    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

    private static native void setGCMRegistrationID(final String registrationID);
}
