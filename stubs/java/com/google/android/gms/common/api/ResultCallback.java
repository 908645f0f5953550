// Stand-in for Google Play services (client API and the on-device host): receives the result of a call.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
