// Stand-in for Google Play services (client API and the on-device host): status codes shared by all APIs.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;
    /** Generic failure: client not connected, nothing found. */
    public static final int ERROR = 8;
}
