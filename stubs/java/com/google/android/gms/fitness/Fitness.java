// Stand-in for Google Play services (client API and the on-device host): entry point of the fitness history API.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

public final class Fitness {
    public static final Api HISTORY_API = new Api();
    public static final HistoryApi HistoryApi = new HistoryApi();

    private Fitness() {
    }
}
