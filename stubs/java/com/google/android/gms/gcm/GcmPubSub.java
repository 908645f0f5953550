// Stand-in for Google Play services (client API and the on-device host): the host records topic subscriptions per token.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class GcmPubSub {
    /** The host's subscriptions, per application: token to topics. */
    private static final Map<Context, Map<String, Set<String>>> TOPICS = new WeakHashMap<>();

    private final Context context;

    private GcmPubSub(Context context) {
        this.context = context;
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context.getApplicationContext());
    }

    /** Records the topic ("/topics/name") for the token; IOException when the host app is missing. */
    public void subscribe(String token, String topic, Bundle extras) throws IOException {
        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("no token");
        }
        if (topic == null || !topic.startsWith("/topics/") || topic.length() == "/topics/".length()) {
            throw new IllegalArgumentException("invalid topic: " + topic);
        }
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        synchronized (TOPICS) {
            TOPICS.computeIfAbsent(context, k -> new HashMap<>())
                    .computeIfAbsent(token, k -> new LinkedHashSet<>()).add(topic);
        }
    }
}
