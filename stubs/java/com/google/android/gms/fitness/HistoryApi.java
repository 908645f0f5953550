// Stand-in for Google Play services (client API and the on-device host): the fitness history server, kept in memory.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.DataDeleteRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public final class HistoryApi {
    private static final Map<Context, List<DataPoint>> STORE = new WeakHashMap<>();

    HistoryApi() {
    }

    /**
     * The host's store: every data point inserted for this application and not deleted, oldest first.
     * Live list, for tests to observe (or clear) the "server"; the app does not call it.
     */
    public static List<DataPoint> storedPoints(Context context) {
        synchronized (STORE) {
            return STORE.computeIfAbsent(context.getApplicationContext(),
                    k -> Collections.synchronizedList(new ArrayList<>()));
        }
    }

    private static Status check(GoogleApiClient client) {
        return client != null && client.isConnected()
                ? new Status(CommonStatusCodes.SUCCESS, "ok")
                : new Status(CommonStatusCodes.ERROR, "client not connected");
    }

    /** Keeps the data set's points. */
    public PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
        Status status = check(client);
        if (status.isSuccess()) {
            storedPoints(client.getContext()).addAll(dataSet.getDataPoints());
        }
        return new PendingResult<>(status);
    }

    /** Removes the points of the request's data types or data sources that lie within its interval. */
    public PendingResult<Status> deleteData(GoogleApiClient client, DataDeleteRequest request) {
        Status status = check(client);
        if (status.isSuccess()) {
            long start = request.getStartTime(TimeUnit.NANOSECONDS);
            long end = request.getEndTime(TimeUnit.NANOSECONDS);
            storedPoints(client.getContext()).removeIf(p ->
                    (request.getDataTypes().contains(p.getDataType())
                            || request.getDataSources().contains(p.getDataSource()))
                            && p.getStartTime(TimeUnit.NANOSECONDS) >= start
                            && p.getEndTime(TimeUnit.NANOSECONDS) <= end);
        }
        return new PendingResult<>(status);
    }
}
